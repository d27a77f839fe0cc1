package com.dalritra.android.me.treeview;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the tree nodes from beans (their fields id, pid, name and isDownLoad are read by
 * reflection) and gives the nodes in tree order and the ones that are visible.
 */
public class TreeHelper {

	/**
	 * All nodes, each followed by its subtree. Roots are the nodes whose parent id matches no node.
	 * Nodes above defaultExpandLevel start expanded.
	 */
	public static <T> List<Node> getSortedNodes(List<T> datas, int defaultExpandLevel)
			throws IllegalArgumentException, IllegalAccessException {
		List<Node> nodes = convertDatas2Nodes(datas);
		List<Node> result = new ArrayList<Node>();
		for (Node node : nodes) {
			if (node.getParent() == null) {
				addNode(result, node, defaultExpandLevel, 1);
			}
		}
		return result;
	}

	/** The nodes whose ancestors are all expanded. */
	public static List<Node> filterVisibleNode(List<Node> nodes) {
		List<Node> result = new ArrayList<Node>();
		for (Node node : nodes) {
			Node p = node.getParent();
			boolean visible = true;
			while (p != null && visible) {
				visible = p.isExpand();
				p = p.getParent();
			}
			if (visible) {
				result.add(node);
			}
		}
		return result;
	}

	private static <T> List<Node> convertDatas2Nodes(List<T> datas)
			throws IllegalArgumentException, IllegalAccessException {
		List<Node> nodes = new ArrayList<Node>();
		Map<String, Node> byId = new HashMap<String, Node>();
		if (datas == null) {
			return nodes;
		}
		for (T t : datas) {
			String id = null, pid = null, name = null;
			int flag = -1;
			for (Field f : t.getClass().getDeclaredFields()) {
				f.setAccessible(true);
				Object v = f.get(t);
				if ("id".equals(f.getName())) {
					id = v == null ? null : v.toString();
				} else if ("pid".equals(f.getName())) {
					pid = v == null ? null : v.toString();
				} else if ("name".equals(f.getName())) {
					name = v == null ? null : v.toString();
				} else if ("isDownLoad".equals(f.getName())) {
					flag = (Integer) v;
				}
			}
			Node node = new Node(id, pid, name);
			node.setFlag(flag);
			nodes.add(node);
			byId.put(id, node);
		}
		for (Node node : nodes) {
			Node parent = byId.get(node.getPid());
			if (parent != null && parent != node && !isAncestor(node, parent)) {
				node.setParent(parent);
				parent.getChildren().add(node);
			}
		}
		return nodes;
	}

	private static boolean isAncestor(Node node, Node of) {
		for (Node p = of; p != null; p = p.getParent()) {
			if (p == node) {
				return true;
			}
		}
		return false;
	}

	private static void addNode(List<Node> result, Node node, int defaultExpandLevel, int level) {
		result.add(node);
		if (defaultExpandLevel >= level) {
			node.setExpand(true);
		}
		for (Node child : node.getChildren()) {
			addNode(result, child, defaultExpandLevel, level + 1);
		}
	}
}
