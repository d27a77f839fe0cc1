/*
 * Holds one banner image's name, path and description as plain strings set one at a time; nothing
 * is checked, so any field stays null until it is set.
 */
package com.lornerex.domain;

/**
 * One banner image entry (imageName, imagePath, description) as XmlParse.parseImage reads it.
 */
public class Image {

	private String imageName;
	private String imagePath;
	private String description;

	public String getImageName() {
		return imageName;
	}

	public void setImageName(String imageName) {
		this.imageName = imageName;
	}

	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
