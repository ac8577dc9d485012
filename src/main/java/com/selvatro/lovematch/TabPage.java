/*
 * Shows the two match screens as tabs, phone matching first and QQ matching second, each launched
 * as its own activity. Indicators come from createIndicatorView. The titles are recoloured on each
 * tab change so the selected tab's title is black and the others are white.
 */
package com.selvatro.lovematch;

import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

public class TabPage extends TabActivity {
   
	TabHost tabHost;
	TabWidget mTabWidget;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    tabHost=getTabHost();
    mTabWidget=getTabWidget();
    
    // 产生TabSpec，传入索引名称来实现标签内容的描述以及标签和视图的绑定
    TabHost.TabSpec spec = null;
    Intent intent = null;
    
    intent = new Intent().setClass(this, PhoneMatchActivity.class);
    // Tab ids are "tab0" and "tab1", and the order of addTab sets tab index 0 and 1.
    spec = tabHost.newTabSpec("tab" + 0);
    spec.setIndicator((createIndicatorView(0)));
    spec.setContent(intent);
    tabHost.addTab(spec);
    
    intent = new Intent().setClass(this, QQMatchActivity.class);
    spec = tabHost.newTabSpec("tab" + 1);
    spec.setIndicator((createIndicatorView(1)));
    spec.setContent(intent);
    tabHost.addTab(spec);
    
    tabHost.setCurrentTab(0);
	// The first colouring hard-codes index 0 as selected, to match setCurrentTab(0) above. The
	// listener added next only handles later changes.
	for (int i = 0; i < mTabWidget.getChildCount(); i++) {
		TextView tv = (TextView) mTabWidget.getChildAt(i).findViewById(R.id.title);
		if(i == 0){
			tv.setTextColor(Color.BLACK);
		}else{
			tv.setTextColor(Color.WHITE);
		}

	}
    
    // 对Tab标签选项卡进行单击事件的监听监听
    tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener(){

		public void onTabChanged(String tabId) {
			for (int i = 0; i < mTabWidget.getChildCount(); i++) {
				TextView tv = (TextView) mTabWidget.getChildAt(i).findViewById(R.id.title);
				if (tabHost.getCurrentTab() == i) {
					tv.setTextColor(Color.BLACK);
				} else {
					tv.setTextColor(Color.WHITE);
				}

			}
		}
    	
    });
    
  }
  
  
  /**
   * Inflated with mTabWidget as the parent for layout params but not attached, because the TabHost
   * adds it. Index 0 gets the phone icon and title, and any other index gets the QQ ones.
   */
  private View createIndicatorView(int index) {

	RelativeLayout tabIndicator = (RelativeLayout) LayoutInflater.from(this).inflate(
	    R.layout.tab_indicator, mTabWidget, false);
	
	ImageView imageV = (ImageView) tabIndicator.findViewById(R.id.icon);
	TextView textV = (TextView) tabIndicator.findViewById(R.id.title);
	
	if(index == 0){
		imageV.setBackgroundResource(R.drawable.phone);
		textV.setText(R.string.phonetab_text);
	}else{
		imageV.setBackgroundResource(R.drawable.qq);
		textV.setText(R.string.qqtab_text);
	}

	return tabIndicator;
  }
}
