/*
 * Orders contacts by sort letter and places entries whose letter is "#" after all others. Two "#"
 * entries compare equal, and the rest use String.compareTo, so "B" against "#" gives -1 and "B"
 * sorts first.
 */
package com.dalritra.android.me.ui.adapter;

import com.dalritra.android.client.fragment.ContactsContentFragment;

import java.util.Comparator;

public class MeContactsComparator implements Comparator<ContactsContentFragment.ContactsModle> {

	@Override
	public int compare(ContactsContentFragment.ContactsModle obj1, ContactsContentFragment.ContactsModle obj2) {
		if(obj2.getSortLetter().equals("#")){
			return obj1.getSortLetter().equals("#") ? 0 : -1;
		}else if(obj1.getSortLetter().equals("#")){
			return 1;
		}else{
			return obj1.getSortLetter().compareTo(obj2.getSortLetter()); 
		}
	}

}
