package com.lornerex.domain;

/**
 * One store category (NAPP007): the shown name and the value sent back with NAPP001.
 */
public class CategoryInfo {

	private String categoryName;
	private String categoryValue;

	public String getCategoryName() {
		return categoryName;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	public String getCategoryValue() {
		return categoryValue;
	}

	public void setCategoryValue(String categoryValue) {
		this.categoryValue = categoryValue;
	}
}
