package com.dalritra.android.widget;

/**
 * The items a WheelView shows, taken from an array; each item is shown by its toString().
 */
public class ArrayWheelAdapter<T> {
	private T[] items;

	public ArrayWheelAdapter(T[] items) {
		this.items = items;
	}

	public int getItemsCount() {
		return items.length;
	}

	public String getItem(int index) {
		return index >= 0 && index < items.length ? String.valueOf(items[index]) : null;
	}
}
