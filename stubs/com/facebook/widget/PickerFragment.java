/*
 * Stand-in for the Facebook SDK 3 picker (com.facebook.widget.PickerFragment): a support Fragment
 * with a title bar (title and a Done button, android.R.id.button1) over a list
 * (android.R.id.list) of Graph objects to choose from.
 */
package com.facebook.widget;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.facebook.model.GraphObject;

import java.util.ArrayList;
import java.util.List;

public abstract class PickerFragment<T extends GraphObject> extends Fragment {
	public interface OnErrorListener {
		void onError(PickerFragment<?> fragment, FacebookException error);
	}

	public interface OnDoneButtonClickedListener {
		void onDoneButtonClicked(PickerFragment<?> fragment);
	}

	final List<T> mItems = new ArrayList<T>();
	final boolean mShowTitleBar;
	final boolean mMultiSelect;
	OnErrorListener mOnErrorListener;
	private OnDoneButtonClickedListener mOnDoneButtonClickedListener;
	private String mTitleText;
	private ListView mList;

	PickerFragment(Bundle args) {
		mShowTitleBar = args.getBoolean("com.facebook.widget.PickerFragment.ShowTitleBar", true);
		mMultiSelect = args.getBoolean("com.facebook.widget.FriendPickerFragment.MultiSelect", true);
	}

	public void setTitleText(String titleText) {
		mTitleText = titleText;
	}

	public void setOnErrorListener(OnErrorListener listener) {
		mOnErrorListener = listener;
	}

	public void setOnDoneButtonClickedListener(OnDoneButtonClickedListener listener) {
		mOnDoneButtonClickedListener = listener;
	}

	/** The item's label in the list. */
	abstract String label(T item);

	public abstract void loadData(boolean forceReload);

	/** Shows the loaded items. */
	void showItems() {
		if (mList == null) {
			return;
		}
		List<String> labels = new ArrayList<String>();
		for (T item : mItems) {
			labels.add(label(item));
		}
		mList.setAdapter(new ArrayAdapter<String>(getActivity(), mMultiSelect
				? android.R.layout.simple_list_item_multiple_choice : android.R.layout.simple_list_item_single_choice, labels));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout layout = new LinearLayout(getActivity());
		layout.setOrientation(LinearLayout.VERTICAL);
		if (mShowTitleBar) {
			TextView title = new TextView(getActivity());
			title.setText(mTitleText);
			layout.addView(title);
			Button done = new Button(getActivity());
			done.setId(android.R.id.button1);
			done.setText("Done");
			done.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (mOnDoneButtonClickedListener != null) {
						mOnDoneButtonClickedListener.onDoneButtonClicked(PickerFragment.this);
					}
				}
			});
			layout.addView(done);
		}
		mList = new ListView(getActivity());
		mList.setId(android.R.id.list);
		mList.setChoiceMode(mMultiSelect ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_SINGLE);
		layout.addView(mList);
		showItems();
		return layout;
	}

	public List<T> getSelection() {
		List<T> selection = new ArrayList<T>();
		SparseBooleanArray checked = mList.getCheckedItemPositions();
		for (int i = 0; i < mItems.size(); i++) {
			if (checked.get(i)) {
				selection.add(mItems.get(i));
			}
		}
		return selection;
	}
}
