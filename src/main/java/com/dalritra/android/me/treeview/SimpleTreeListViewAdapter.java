/*
 * Binds tree nodes to list rows built from treeview_item, caching each row's views in a ViewHolder
 * stored as the row's tag so recycled rows skip the lookups. The contacts count read from Config
 * in the constructor decides, for every row, whether the download icon is shown at all. When it is
 * shown, the node's flag picks its drawable and what a tap does. The expand icon and addExtraNode
 * both work on the inherited mVisibleNodes and mAllnodes lists; addExtraNode re-filters the
 * visible list after each insertion.
 */
package com.dalritra.android.me.treeview;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalritra.android.me.Config;
import com.dalritra.android.me.ry.R;
import com.dalritra.android.me.ui.ActivityContacts;

import java.util.List;

public class SimpleTreeListViewAdapter<T> extends TreeListViewAdapter<T>
{

	/**
	 * Read once at construction; rows show the download icon only when this is above 5000.
	 */
	private int contactsCount;

	public SimpleTreeListViewAdapter(ListView treeView, Context context,
			List<T> datas, int defaultExpandLevel)
			throws IllegalArgumentException, IllegalAccessException
	{
		super(treeView, context, datas, defaultExpandLevel);
		String countsCount = new Config(context).getContactsCount();
		if(countsCount!=null)
		{
			// Integer.valueOf throws NumberFormatException on non-numeric text; a null value
			// becomes 0, which hides every download icon.
			contactsCount = Integer.valueOf(countsCount);
		}else
		{
			contactsCount=0;
		}
	}

	@Override
	public View getConverView(final Node node, final int position,
			View convertView, ViewGroup parent)
	{
		ViewHolder viewHolder = null;
		if (convertView == null)
		{
			convertView = mInflater.inflate(R.layout.treeview_item, parent,
					false);

			viewHolder = new ViewHolder();
			viewHolder.treeViewDownLoadIcon=(ImageView) convertView.findViewById(R.id.treeViewdownLoadIcon);
			viewHolder.departmentName = (TextView) convertView
					.findViewById(R.id.departmentName);
			viewHolder.departmentCount = (TextView) convertView
					.findViewById(R.id.departmentCount);
			viewHolder.treeViewExtendIcon = (ImageView) convertView
					.findViewById(R.id.treeViewExtendIcon);
			convertView.setTag(viewHolder);
			// Runs only when row 0 is freshly inflated, not when a recycled view is rebound, so
			// the first row is toggled each time its view has to be created.
			if (position == 0)
			{
				expandOrCollapse(position);
			}

		} else
		{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		// Captured as finals so the click listener set below acts on this binding's node; the
		// listener is replaced on every bind, so a recycled row never keeps a previous node's
		// values.
		final int isDownLoadFlag =node.getFlag();
		final String depId = node.getId();
		final String  depName = node.getName();
		
		/*****
		 * 根据组织机构树节点的flag 来显示是否已下载
		 * 
		 */
		if(contactsCount<=5000)
		{
			
			viewHolder.treeViewDownLoadIcon.setVisibility(View.GONE);
			
		}else
		{
			viewHolder.treeViewDownLoadIcon.setVisibility(View.VISIBLE);
				// A flag of 0 shows xiazai and allows a download; any other value shows xiazai_a
				// and only toasts.
				if(isDownLoadFlag==0)
				{
					viewHolder.treeViewDownLoadIcon.setBackgroundResource(R.drawable.xiazai);					
				}else
				{
					viewHolder.treeViewDownLoadIcon.setBackgroundResource(R.drawable.xiazai_a);
				}	
				
				
				viewHolder.treeViewDownLoadIcon.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						//判断 如果已经下载 则不能执行 下载方法 直接提示已下载完成
						if(isDownLoadFlag==0)
						{
							((ActivityContacts)mContext).getSlidingMenu().toggle();
							((ActivityContacts)mContext).getContentFragment().downLoadAssignDepEmployeData(depId,depName);
						}else
						{
							Toast.makeText(mContext, "该部门通讯录已下载", Toast.LENGTH_SHORT).show();
						}
						
					}
				});
			
			
			
		}
		
		//二级菜单显示 一级菜单 的背景色
		if(node.getPid().equals("0"))
			convertView.setBackgroundColor(mContext.getResources().getColor(R.color.f5f5f5));
		else if(node.getPid().equals("1"))
				convertView.setBackgroundColor(mContext.getResources().getColor(R.color.f5f5f5));
		else
			convertView.setBackgroundColor(mContext.getResources().getColor(com.lornerex.R.color.white));
		// An icon of -1 hides the expand icon. Any other value is used as the image resource, and
		// a tap toggles this row's position.
		if (node.getIcon() == -1)
		{
			viewHolder.treeViewExtendIcon.setVisibility(View.GONE);

		} else
		{
			viewHolder.treeViewExtendIcon.setVisibility(View.VISIBLE);
			viewHolder.treeViewExtendIcon.setImageResource(node.getIcon());
			viewHolder.treeViewExtendIcon.setOnClickListener(new View.OnClickListener() {

			    @Override
			    public void onClick(View v) {
			        expandOrCollapse(position);
			    }
			});
		}
		viewHolder.departmentName.setText(node.getName());
		viewHolder.departmentCount.setVisibility(View.GONE);
		return convertView;
	}

	/**
	 * 添加一个节点
	 */
	public void addExtraNode(int position, String conetent)
	{
		// position indexes the visible list. The new node has id "-1" and the parent's id as pid,
		// and it goes directly after its parent in the flat list.
		Node node = mVisibleNodes.get(position);
		int indexOf = mAllnodes.indexOf(node);
		Log.e("TAG", "--" + indexOf);
		Node extraNode = new Node("-1", node.getId(), conetent);
		node.getChildren().add(extraNode);
		mAllnodes.add(indexOf + 1, extraNode);
		mVisibleNodes = TreeHelper.filterVisibleNode(mAllnodes);
		notifyDataSetChanged();
	}

	/**
	 * Holds the row's four views so getConverView looks them up once per inflated row.
	 */
	private class ViewHolder
	{
		TextView departmentName;
		TextView departmentCount;
		ImageView treeViewExtendIcon;
		ImageView treeViewDownLoadIcon;
	}

}
