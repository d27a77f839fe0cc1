/*
 * Feeds a grid of emoji faces: each cell is inflated from gve_face on first use and reused
 * afterwards, and its image view shows the drawable resource held by the FaceDescript at that
 * position.
 */
package com.dalritra.android.me.ui.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.dalritra.android.me.ry.R;

import dalrevo.tools.FaceDescript;

import java.util.List;

/**
 * 表情列表适配器
 *
 */
public class GridViewFacesAdapter extends ArrayAdapter<FaceDescript> {
    Activity m_app;

    public GridViewFacesAdapter(Activity app, List<FaceDescript> objects) {
        // Layout and text-view ids are passed as 0 because getView below inflates and binds every
        // cell itself.
        super(app, 0, 0, objects);
        this.m_app = app;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = m_app.getLayoutInflater().inflate(R.layout.gve_face, null);
        }

        ImageView image = (ImageView) convertView.findViewById(R.id.iv_face);
        FaceDescript fd = this.getItem(position);
        image.setImageResource(fd.m_res_id);
        return convertView;
    }
}
