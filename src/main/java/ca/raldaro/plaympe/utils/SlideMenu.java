package ca.raldaro.plaympe.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import ca.raldaro.plaympe.PMPELogger;
import ca.raldaro.plaympe.R;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Slide-out menu laid over the activity's content. init reads the items (id, title, icon) of a
 * menu resource; show slides the item list in from the left. A tap on an item closes the menu and
 * reports the item's id, and a tap beside the list only closes it. The view stays hidden until
 * show is called, so its parent must let it cover the content (for example as the last child of a
 * FrameLayout).
 */
public class SlideMenu extends LinearLayout implements AdapterView.OnItemClickListener, View.OnClickListener {

	private static final String TAG = SlideMenu.class.getName();
	/**
	 * Menu resource attributes such as id, title and icon live in this namespace, so lookups
	 * outside it find nothing.
	 */
	private static final String ANDROID_NAMESPACE = "http://schemas.android.com/apk/res/android";

	private ListView menuList;
	private ArrayList<SlideMenuItem> menuItems = new ArrayList<SlideMenuItem>();
	private SlideMenuInterface.OnSlideMenuItemClickListener callback;
	private int slideDuration;

	/**
	 * One item of the menu resource. The icon is 0 when the item has none.
	 */
	private static class SlideMenuItem {
		int id;
		String title;
		int icon;
	}

	public SlideMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Builds the list from the menu resource's items and hides the menu. slideDuration is the
	 * length of the slide-in animation in milliseconds.
	 */
	public void init(Activity activity, int menuResource, SlideMenuInterface.OnSlideMenuItemClickListener callback, int slideDuration) {
		this.callback = callback;
		this.slideDuration = slideDuration;

		// Clears what an earlier init inflated, so calling init twice does not stack two layouts.
		removeAllViews();
		setOrientation(LinearLayout.HORIZONTAL);
		// attachToRoot is true, so the layout's views become this view's children and the
		// findViewById calls below find them.
		LayoutInflater.from(activity).inflate(R.layout.slide_menu, this, true);

		menuList = (ListView) findViewById(R.id.slideMenuList);
		// TBUtil's values are passed as resource ids, both here and for the divider drawable.
		menuList.setBackgroundResource(TBUtil.getInstance().getMenuBGColor());
		menuList.setDivider(getResources().getDrawable(TBUtil.getInstance().getMenuDivider()));
		menuList.setOnItemClickListener(this);
		findViewById(R.id.slideMenuOverlay).setOnClickListener(this);

		// Must run before setAdapter. The adapter is handed menuItems itself, so a list position
		// is an index into menuItems.
		parseMenu(activity, menuResource);
		menuList.setAdapter(new SlideMenuAdapter(activity, menuItems));

		// The menu starts hidden and only show makes it visible.
		setVisibility(View.GONE);
	}

	/**
	 * Reads every item element of the menu resource. Titles and icons may be resource references;
	 * a literal title is taken as it is written.
	 */
	private void parseMenu(Activity activity, int menuResource) {
		menuItems.clear();
		XmlResourceParser parser = activity.getResources().getXml(menuResource);
		try {
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				// Only item elements count. Enclosing menu or group elements are passed over, so
				// grouped items are read too, in document order.
				if (eventType == XmlPullParser.START_TAG && parser.getName().equals("item")) {
					SlideMenuItem item = new SlideMenuItem();
					// An item without android:id reports id 0.
					item.id = parser.getAttributeResourceValue(ANDROID_NAMESPACE, "id", 0);
					// getAttributeResourceValue gives 0 for a literal title, which is then read as
					// raw text. The title is null when the attribute is absent.
					int titleResource = parser.getAttributeResourceValue(ANDROID_NAMESPACE, "title", 0);
					if (titleResource != 0)
						item.title = activity.getString(titleResource);
					else
						item.title = parser.getAttributeValue(ANDROID_NAMESPACE, "title");
					// An icon of 0 makes the adapter hide the row's icon.
					item.icon = parser.getAttributeResourceValue(ANDROID_NAMESPACE, "icon", 0);
					menuItems.add(item);
				}
				eventType = parser.next();
			}
		} catch (XmlPullParserException e) {
			// A parse error ends reading, and the items read before it stay in the menu.
			PMPELogger.getInstance().error(TAG, e);
		} catch (IOException e) {
			PMPELogger.getInstance().error(TAG, e);
		} finally {
			// Closes the parser whether or not parsing failed.
			parser.close();
		}
	}

	public void show() {
		// Made visible first, because a GONE view is not drawn and the animation would not be
		// seen.
		setVisibility(View.VISIBLE);

		// Slides the list in from its own width off the left edge.
		TranslateAnimation slideIn = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f);
		slideIn.setDuration(slideDuration);
		// Only the list slides. The shaded overlay beside it appears at once.
		menuList.startAnimation(slideIn);
	}

	public void hide() {
		// Hiding is not animated.
		setVisibility(View.GONE);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The menu is closed before the listener runs, so it stays closed unless the listener
		// calls show.
		hide();
		// Relies on list positions matching menuItems indexes, because the adapter holds that same
		// list.
		callback.onSlideMenuItemClick(menuItems.get(position).id);
	}

	/**
	 * Only the shaded area beside the list is listened to.
	 */
	@Override
	public void onClick(View v) {
		hide();
	}

	private static class SlideMenuAdapter extends ArrayAdapter<SlideMenuItem> {

		public SlideMenuAdapter(Context context, ArrayList<SlideMenuItem> items) {
			super(context, R.layout.slide_menu_item, items);
		}

		@Override
		public View getView(int position, View row, ViewGroup parent) {
			// A recycled row is reused. Every field is set below, so nothing carries over from its
			// previous item.
			if (row == null)
				row = LayoutInflater.from(getContext()).inflate(R.layout.slide_menu_item, parent, false);

			SlideMenuItem item = getItem(position);
			ImageView icon = (ImageView) row.findViewById(R.id.slideMenuItemIcon);
			if (item.icon != 0)
			{
				icon.setImageResource(item.icon);
				icon.setVisibility(View.VISIBLE);
			}
			else
			{
				// Clears the icon a recycled row may still hold from an item that had one.
				icon.setImageDrawable(null);
				icon.setVisibility(View.GONE);
			}

			TextView title = (TextView) row.findViewById(R.id.slideMenuItemTitle);
			title.setText(item.title);
			// The color is a resource id from TBUtil, resolved for each row.
			title.setTextColor(getContext().getResources().getColor(TBUtil.getInstance().getTrackInfoFontColor()));
			return row;
		}
	}
}
