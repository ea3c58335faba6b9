/*
 * Compound view that shows the current selection as text and, when tapped, opens a popup list
 * below itself holding the strings from setItemsData. The popupWindow field serves as open/closed
 * state: a click shows a new popup when it is null and dismisses it otherwise. Picking a row
 * writes that string into the selection text, notifies the ItemClickListener and closes the popup.
 */
package com.valvavia.base.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.valvavia.base.R;

import java.util.ArrayList;

@SuppressLint("NewApi")
public class XCDropDownListView extends LinearLayout {
  private TextView selectedText;
  private ImageView arrowImage;
  private PopupWindow popupWindow = null;
  private View rootView;
  ItemClickListener itemClickListener;
  private ArrayList<String> items = new ArrayList<>();

  public XCDropDownListView(Context context) {
    this(context, null);
  }

  public XCDropDownListView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public XCDropDownListView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    // 从xml加载资源
    initView();
  }

  /**
   * Dereferences popupWindow, so it must run only while a popup exists; the row click calls it
   * while the popup holding that row is open.
   */
  private void dismissPopup() {
    popupWindow.dismiss();
    popupWindow = null;
  }

  private void showPopup(final View layout) {
    LayoutInflater inflater = (LayoutInflater) getContext()
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View popupView = inflater.inflate(R.layout.dropdownlist_popupwindow, null, false);
    ListView lsView = popupView.findViewById(R.id.listView);
    lsView.setAdapter(new PopupListAdapter(getContext(), items));

    popupWindow = new PopupWindow(popupView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

    popupWindow.setOutsideTouchable(true);//popwindow以外可以点击并能关掉popuwindow
    // Clears the field when the popup closes from an outside touch as well, so the next click on
    // the view opens a new popup instead of trying to dismiss one.
    popupWindow.setOnDismissListener(() -> popupWindow = null);
    // The width is read from the anchor each time the popup is shown, so the list lines up with
    // the view's current width.
    popupWindow.setWidth(layout.getWidth());// 可设置显示的大小

    // 绘制在view的下方,x,y为偏移的量
    popupWindow.showAsDropDown(layout, 0, 15);
  }

  public void initView() {
    // 从xml加载资源
    LayoutInflater inflater = (LayoutInflater) getContext()
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // With attachToRoot true, the inflated children are added to this view and the returned View
    // is this view itself, which later becomes the popup's anchor.
    final View layout = inflater.inflate(R.layout.dropdownlist_view, this, true);
    selectedText = findViewById(R.id.text);
    arrowImage = findViewById(R.id.btn);

    this.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        if (popupWindow == null){
          showPopup(layout);
        } else {
          dismissPopup();
        }
      }
    });

  }

  // 缓存列表项的子视图,避免重复查找
  private static class ViewHolder {
    TextView    textView;
    LinearLayout container;
  }

  // 下拉列表的适配器
  class PopupListAdapter extends BaseAdapter {
    Context context;
    ArrayList<String> items;
    LayoutInflater inflater;

    public PopupListAdapter(Context context, ArrayList<String> items) {
      super();
      this.context = context;
      this.items = items;
      inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
      return items.size();
    }

    @Override
    public Object getItem(int position) {
      return null;
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      ViewHolder holder;
      if (convertView == null) {// 避免每次都setContenview.从复用的view中找空间
        // 填充布局
        convertView = inflater.inflate(R.layout.dropdown_list_item, null);
        holder = new ViewHolder();
        holder.textView = convertView.findViewById(R.id.tv);
        holder.container = convertView.findViewById(R.id.layout_container);

        convertView.setTag(holder);
      } else {
        holder = (ViewHolder) convertView.getTag();// 使用tag保存view与界面上的组件
      }

      // 从集合中获取数据，绑定到列表项
      holder.textView.setText(items.get(position).toString());

      final String item = items.get(position).toString();
      if (selectedText.getText().toString().equalsIgnoreCase(items.get(position).toString())){
        holder.textView.setTextColor(getResources().getColor(R.color.home_bg));
        holder.textView.setText(item + " √");
      } else{
        holder.textView.setTextColor(getResources().getColor(R.color.color_15));
      }

      holder.container.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          // item was captured before the tick suffix was added, so the selection text never
          // contains " √".
          selectedText.setText(item);
          if (itemClickListener != null){
            itemClickListener.onItemSelected(item);
          }
          dismissPopup();
        }
      });

      return convertView;
    }
  }

  public interface ItemClickListener {
    void onItemSelected(String item);
  }

  /**
   * Besides enabling or disabling the view, recolours the selection text; a disabled view receives
   * no clicks, so the popup cannot be opened.
   */
  public void setEnableEx(boolean enable){
    if (enable) {
      selectedText.setTextColor(getResources().getColor(R.color.home_bg));
      setEnabled(true);
    } else {
      selectedText.setTextColor(getResources().getColor(R.color.color_15));
      setEnabled(false);
    }
  }

  public void setItemClickListener(ItemClickListener itemClickListener) {
    this.itemClickListener = itemClickListener;
  }

  /**
   * The list is kept by reference, not copied, and is read when the popup is next opened.
   */
  public void setItemsData(ArrayList<String> items){
     this.items = items;
  }

  /**
   * Changes only the displayed text and does not call the listener; the next popup marks whichever
   * item equals this text, ignoring case.
   */
  public void setSelectData(String strData){
    selectedText.setText(strData);
  }
}
