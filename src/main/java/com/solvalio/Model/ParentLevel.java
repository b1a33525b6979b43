/*
 * Builds the drawer's expandable list for the depth-1 entry at pos. The constructor does all the
 * matching once, filling groups and children as parallel lists, and the adapter methods only read
 * them. Each row is a freshly inflated TextView whose click loads the entry's url into the shared
 * WebView and closes the drawer. A group that has children gets no listener, so the list expands
 * it instead.
 */
package com.solvalio.Model;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.solvalio.app.R;
import com.solvalio.data.CategoryDepth1;
import com.solvalio.data.CategoryDepth2;
import com.solvalio.data.CategoryDepth3;
import com.solvalio.data.CategoryDepth4;

import java.util.ArrayList;

// The drawer menu of one tab: depth-2 entries as groups, under each its depth-3 entries,
// each followed by its depth-4 entries.
public class ParentLevel extends BaseExpandableListAdapter
{
	private final Context mContext;
	private final WebView mWebView;
	private final DrawerLayout mDrawer;
	private final ArrayList<CategoryDepth2> groups = new ArrayList<CategoryDepth2>();
	/**
	 * Index i holds the rows of groups.get(i), mixing CategoryDepth3 and CategoryDepth4 objects;
	 * getChildView tells them apart by type.
	 */
	private final ArrayList<ArrayList<Object>> children = new ArrayList<ArrayList<Object>>();

	public ParentLevel(Context context, WebView webView, DrawerLayout drawer, int pos,
			ArrayList<CategoryDepth1> depth1, ArrayList<CategoryDepth2> depth2,
			ArrayList<CategoryDepth3> depth3, ArrayList<CategoryDepth4> depth4)
	{
		mContext = context;
		mWebView = webView;
		mDrawer = drawer;
		// A position past the last depth-1 entry leaves both lists empty, so the list shows no
		// rows.
		if (pos >= depth1.size())
			return;

		String cate1 = depth1.get(pos).cate1;
		// Example: for cate1 "1" with depth-2 keys 1/1 and 1/2, depth-3 keys 1/1/1 and 1/1/2, and
		// depth-4 key 1/1/1/1, group 1/1 gets rows [1/1/1, 1/1/1/1, 1/1/2]. Order follows the
		// input lists.
		for (CategoryDepth2 d2 : depth2)
		{
			if (!cate1.equals(d2.cate1))
				continue;
			ArrayList<Object> rows = new ArrayList<Object>();
			for (CategoryDepth3 d3 : depth3)
			{
				if (!cate1.equals(d3.cate1) || !d2.cate2.equals(d3.cate2))
					continue;
				rows.add(d3);
				for (CategoryDepth4 d4 : depth4)
				{
					if (cate1.equals(d4.cate1) && d2.cate2.equals(d4.cate2) && d3.cate3.equals(d4.cate3))
						rows.add(d4);
				}
			}
			groups.add(d2);
			children.add(rows);
		}
	}

	private View row(int layout, ViewGroup parent, String name, final String url, boolean opensUrl)
	{
		// A fresh view is inflated on every call and convertView is unused; each layout's root
		// must be a TextView for this cast.
		TextView view = (TextView) LayoutInflater.from(mContext).inflate(layout, parent, false);
		view.setText(name);
		if (opensUrl)
		{
			view.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// A null url still consumes the click, so nothing loads and the drawer stays
					// open.
					if (url != null)
					{
						mWebView.loadUrl(url);
						mDrawer.closeDrawer(Gravity.START);
					}
				}
			});
		}
		return view;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
	{
		CategoryDepth2 d2 = groups.get(groupPosition);
		// A group with rows under it is expanded by the list itself.
		return row(R.layout.row_1_layer, parent, d2.name, d2.url, children.get(groupPosition).isEmpty());
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
	{
		Object child = getChild(groupPosition, childPosition);
		// Children are only the two depth types the constructor adds, so anything not depth-3 is
		// treated as depth-4.
		if (child instanceof CategoryDepth3)
			return row(R.layout.row_2_layer, parent, ((CategoryDepth3) child).name, ((CategoryDepth3) child).url, true);
		return row(R.layout.row_3_layer, parent, ((CategoryDepth4) child).name, ((CategoryDepth4) child).url, true);
	}

	@Override
	public int getGroupCount()
	{
		return groups.size();
	}

	@Override
	public int getChildrenCount(int groupPosition)
	{
		return children.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition)
	{
		return groups.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition)
	{
		return children.get(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition)
	{
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition)
	{
		return childPosition;
	}

	@Override
	public boolean hasStableIds()
	{
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition)
	{
		return true;
	}
}
