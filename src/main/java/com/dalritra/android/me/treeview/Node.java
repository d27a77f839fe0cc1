package com.dalritra.android.me.treeview;

import com.dalritra.android.me.ry.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of the org tree: id, parent id, name, the download flag of its department (-1 when it
 * stands for no department) and its children. A node with children shows an expand/collapse icon.
 */
public class Node {

	private String id;
	private String pid;
	private String name;
	private int flag = -1;
	private boolean expand;
	private Node parent;
	private List<Node> children = new ArrayList<Node>();

	public Node(String id, String pid, String name) {
		this.id = id;
		this.pid = pid;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public String getPid() {
		return pid;
	}

	public String getName() {
		return name;
	}

	public int getFlag() {
		return flag;
	}

	void setFlag(int flag) {
		this.flag = flag;
	}

	/** The drawable of the expand/collapse arrow, or -1 for a node without children. */
	public int getIcon() {
		if (children.isEmpty()) {
			return -1;
		}
		return expand ? R.drawable.tree_ex : R.drawable.tree_ec;
	}

	public List<Node> getChildren() {
		return children;
	}

	Node getParent() {
		return parent;
	}

	void setParent(Node parent) {
		this.parent = parent;
	}

	boolean isExpand() {
		return expand;
	}

	/** Collapsing a node also collapses everything below it. */
	void setExpand(boolean expand) {
		this.expand = expand;
		if (!expand) {
			for (Node child : children) {
				child.setExpand(false);
			}
		}
	}

	int getLevel() {
		return parent == null ? 0 : parent.getLevel() + 1;
	}
}
