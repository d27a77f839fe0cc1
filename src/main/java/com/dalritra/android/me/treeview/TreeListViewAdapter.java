/*
 * Builds the tree once, at construction, and keeps two lists of it: mAllnodes in depth-first order
 * and mVisibleNodes, the nodes whose ancestors are all expanded. getCount, getItem, getView and
 * the click listener all index mVisibleNodes, so every toggle must rebuild that list before the
 * view is notified. Subclasses supply the row view and the base class adds the indent.
 */
package com.dalritra.android.me.treeview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.List;

/**
 * Adapter of a ListView that shows a tree: the rows are the visible nodes, indented by their
 * level. A row tap goes to the OnTreeNodeClickLister; expandOrCollapse opens or closes a node.
 */
public abstract class TreeListViewAdapter<T> extends BaseAdapter {

	protected Context mContext;
	protected LayoutInflater mInflater;
	protected List<Node> mAllnodes;
	protected List<Node> mVisibleNodes;
	private OnTreeNodeClickLister mListener;

	public interface OnTreeNodeClickLister {
		void OnClick(Node node, int position);
	}

	public TreeListViewAdapter(ListView tree, Context context, List<T> datas, int defaultExpandLevel)
			throws IllegalArgumentException, IllegalAccessException {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mAllnodes = TreeHelper.getSortedNodes(datas, defaultExpandLevel);
		// Computed after getSortedNodes has set the default expansion, so nodes below the default
		// level start hidden.
		mVisibleNodes = TreeHelper.filterVisibleNode(mAllnodes);
		tree.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions at or past the node count are ignored, so a tap on any extra row
				// reaches no listener.
				if (mListener != null && position < mVisibleNodes.size()) {
					mListener.OnClick(mVisibleNodes.get(position), position);
				}
			}
		});
	}

	public void setOnTreeNodeClickLister(OnTreeNodeClickLister l) {
		mListener = l;
	}

	public void expandOrCollapse(int position) {
		Node node = mVisibleNodes.get(position);
		if (!node.getChildren().isEmpty()) {
			// setExpand(false) also collapses every descendant, so reopening a node shows only its
			// direct children.
			node.setExpand(!node.isExpand());
			// Rebuilt from mAllnodes rather than patched, so rows after the toggled node move by
			// the number of rows that appeared or vanished.
			mVisibleNodes = TreeHelper.filterVisibleNode(mAllnodes);
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		return mVisibleNodes.size();
	}

	@Override
	public Object getItem(int position) {
		return mVisibleNodes.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Node node = mVisibleNodes.get(position);
		View view = getConverView(node, position, convertView, parent);
		// 20 dp per level in pixels: on a density 2.0 screen a level-2 node gets 2 * 40 = 80 px,
		// and the int cast truncates, so density 1.5 gives 30 px per level.
		int indent = (int) (20 * mContext.getResources().getDisplayMetrics().density);
		// Only the left padding is replaced, and on every bind, so any left padding from the row
		// layout is overwritten, recycled views included.
		view.setPadding(node.getLevel() * indent, view.getPaddingTop(), view.getPaddingRight(),
				view.getPaddingBottom());
		return view;
	}

	public abstract View getConverView(Node node, int position, View convertView, ViewGroup parent);
}
