/*
 * Shows one module's detail view in a dialog-style screen, with a button bar for switching among
 * all loaded modules and an optional bottom ad. onCreate picks the module from the intent extras,
 * falling back to the first loaded module, then styles the close button and title, builds the
 * button bar and detail view, and sets up the ad last. The current module is shared state: a
 * button click replaces it and reruns setAdPlacement and setDetailViews. onSaveInstanceState
 * stores the module name and current screen index, and onRestoreInstanceState reads them back and
 * rebuilds the screen.
 */
package com.handmark.gateway.modules;

import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.gateway.controller.ChannelCasterBaseDialog;
import com.handmark.mpp.BaseActivity;
import com.handmark.mpp.data.AdvertisingCache;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.EventLog;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.dev.R;
import com.handmark.mpp.util.Utils;
import com.handmark.mpp.widget.AdView;
import com.handmark.mpp.widget.ContentViewGroup;

public class ModuleDetailController extends ChannelCasterBaseDialog {
    private static final String TAG = "ModuleDetailController";
    /**
     * Replaced on every setDetailViews call; onSaveInstanceState reads its current screen index.
     */
    private View detailView;
    /**
     * Stays null when the layout has no bottom ad view, and setAdPlacement then does nothing.
     */
    private AdView adLayout;
    /**
     * The module on screen; the button adapter compares against it to mark the selected button.
     */
    private IGatewayModule module;
    /**
     * One drawable instance, moved onto whichever button is selected.
     */
    private Drawable active_background;

    @Override
    public void onCreate(BaseActivity activity, Bundle savedInstanceState) {
        // Any exception, such as missing extras, is logged, and the remaining setup steps are
        // skipped.
        try {
            super.onCreate(activity, savedInstanceState);
            Bundle extras = activity.getIntent().getExtras();
            String module_id = extras.getString("extra_module_id");
            String module_name = extras.getString("extra_module_name");
            module = GatewayModuleAdapter.getInstance().getModule(module_name);
            active_background = getContext().getResources().getDrawable(R.drawable.module_button_active);
            if (null == module) {
                module = GatewayModuleAdapter.getInstance().getFirstModule();
            }
            View close = findViewById(R.id.mod_details_close);
            close.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    getActivity().finish();                 
                }});
          
            // Medium phones in portrait get an 80-pixel close button, extra-high-density screens
            // get the width Utils.getDIP returns for 67, and others keep the layout width.
            if (mIsMediumPhone) {
                    if (mIsPortrait) {
                        close.getLayoutParams().width = 80;
                    }
            } else if (mIsXHighDensity){
                close.getLayoutParams().width = Utils.getDIP(67);
            } 
            
            updateTitleButtonItem(close, R.string.close);

            TextView title = (TextView)findViewById(R.id.mod_details_title);

            title.setTypeface(Configuration.getHelveticaCondensedFont());
            
            title.setTextSize(getTitleTextSize());
            
            // The cast assumes the drawable is a BitmapDrawable; tiling in both directions fills
            // the scroll view's background.
            BitmapDrawable buttonbartiles  = (BitmapDrawable)Utils.getDrawable(getContext(), "mod_butt_pattern"); 
            buttonbartiles.setTileModeX(Shader.TileMode.REPEAT);
            buttonbartiles.setTileModeY(Shader.TileMode.REPEAT);
            View buttonbar = findViewById(R.id.mod_scroll_view);
            buttonbar.setBackgroundDrawable(buttonbartiles);
            setButtonBar();
            // getPositionOf turns the module id extra into the starting screen index;
            // setDetailViews ignores it when it is out of range.
            setDetailViews(module.getPositionOf(module_id));
            
            adLayout = (AdView)findViewById(R.id.ad_layout_bottom);

            // setAdPlacement runs only after adLayout is assigned, because it does nothing while
            // adLayout is null.
            if(null != adLayout)
            {
                adLayout.setAdPlacement(AdvertisingCache.AdvertisingItem.PLACEMENT_MODULES);
                setAdPlacement();
                adLayout.createAdView(AppSettings.getInstance().getActiveChannel(), module.getName());
            }     
        } catch (Exception e) {
            Diagnostics.e(TAG, e);
        }

    }
    
    
      
    /**
     * Calls the adapter's getView directly for each loaded module instead of binding it to a list,
     * so buttons are rebuilt from scratch on each call.
     */
    private void setButtonBar() {
        LinearLayout buttonbar = (LinearLayout)findViewById(R.id.mod_button_bar);
        buttonbar.removeAllViews();
        DetailModuleAdapter adapter = new DetailModuleAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View view = adapter.getView(i,null, buttonbar);
            buttonbar.addView(view);
        }
    }

  
    @Override
    public void onSaveInstanceState(Bundle outState) {

        outState.putString("extra_module_name", module.getName());
        if (detailView instanceof ContentViewGroup) {
            // Under the extra_module_id key, the screen index is saved as a string.
            // onRestoreInstanceState parses it as an int, while onCreate passes the same key to
            // getPositionOf.
            outState.putString("extra_module_id", String.valueOf(((ContentViewGroup) detailView).getCurrentScreen()));
        }
    }
    @Override
    public void onRestoreInstanceState(Bundle state) {
        module = GatewayModuleAdapter.getInstance().getModule(state.getString("extra_module_name"));
        int module_pos = 0;
        try {
            // A missing or non-numeric value throws here and leaves module_pos at 0.
            module_pos  =  Integer.parseInt(state.getString("extra_module_id"));
        } catch (Exception e) {            
        }
        // The button bar is rebuilt last, so its highlight follows the restored module.
        setAdPlacement();
        setDetailViews(module_pos);
        setButtonBar();
    }

    /**
     * Position i is the module at index i of GatewayModuleAdapter's loaded list.
     */
    public class DetailModuleAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return GatewayModuleAdapter.getInstance().getModuleCount();
        }

        @Override
        public Object getItem(int position) {
            return GatewayModuleAdapter.getInstance().getModule(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final IGatewayModule module = GatewayModuleAdapter.getInstance().getModule(position);
            int drawableId = module.getDetailButtonDrawable();
            LayoutInflater inflator = LayoutInflater.from(getContext());
            RelativeLayout button= (RelativeLayout) inflator.inflate(R.layout.gateway_module_button, parent, false);
            // Selection is decided by equal button drawable ids, so modules sharing a drawable
            // would all be highlighted.
            if (drawableId == ModuleDetailController.this.module.getDetailButtonDrawable()) {
                button.setSelected(true);
                button.setBackgroundDrawable(active_background);
            }
            TextView tv = (TextView)button.findViewById(R.id.mod_button_name);
            // Medium phones get 70-pixel square buttons with size 12 text, extra-large devices
            // only padding and size 16 text, and devices that are neither large nor extra-large
            // get getDIP(67) squares with size 10 text. Large devices keep the layout's sizes.
            if (mIsMediumPhone) {
                button.getLayoutParams().width= 70;
                button.getLayoutParams().height= 70;
                button.setPadding(2,2,2,2);
                tv.setTextSize(12);
            } else if (mIsXLargeDevice) {
                button.setPadding(2,0,2,0);
                tv.setTextSize(16);
            } else if (!mIsLargeDevice) {
                button.getLayoutParams().width= Utils.getDIP(67);
                button.getLayoutParams().height= Utils.getDIP(67);
                button.setPadding(2,0,2,0);
                tv.setTextSize(10);
            } 
            tv.setText( module.getName() );
            ImageView iv = (ImageView)button.findViewById(R.id.mod_button_image);
            iv.setImageDrawable(getContext().getResources().getDrawable(drawableId));

            button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Switches module, updates the ad site, and opens the new module at screen 0.
                    // It then clears selection and background on every button in the bar before
                    // highlighting the clicked one, without rebuilding the bar.
                    ModuleDetailController.this.module = module;
                    setAdPlacement();
                    setDetailViews(0);
                    ViewGroup parent = (ViewGroup)v.getParent();
                    for (int i=0;i<parent.getChildCount();i++) {
                        View child = parent.getChildAt(i);
                        child.setSelected(false);
                        child.setBackgroundDrawable(null);
                    }
                    v.setSelected(true);
                    v.setBackgroundDrawable(active_background);
                }
            });
            return button;
        }

    }


      /**
       * Logs the view event and records the active module before asking the module for a new
       * detail view. Position is applied only to a ContentViewGroup and only when it lies in 0 to
       * screenCount-1; e.g. with 3 screens, 5 or -1 leave the screen unchanged. Exceptions are
       * logged and the container may be left empty.
       */
      private void setDetailViews(int position) {
          try {
                 EventLog.trackEvent("module_detail_view", AppSettings.getInstance().getActiveChannel(), module.getName() );
                 AppSettings.getInstance().setActiveModule(module.getName());
                 detailView = module.getDetailViewItem(getContext());
                 TextView title = (TextView)findViewById(R.id.mod_details_title);
                 title.setText(module.getName());

                 ViewGroup container = ((ViewGroup)findViewById(R.id.mod_detail_root));
                 container.removeAllViews();

                 if (detailView instanceof ContentViewGroup) {
                

                     ContentViewGroup viewGroup = (ContentViewGroup)detailView;

                     if ((position < viewGroup.getScreenCount()) && (position >= 0))
                          ((ContentViewGroup) detailView).setCurrentScreen(position);
                  }
                  FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1,-1);
                  detailView.setLayoutParams(params);
                  container.addView(detailView);
              } catch (Exception e) {
                  Diagnostics.e(TAG, e);
              }   

    }
     
    private void setAdPlacement()
    {
        if (null != adLayout){

            // The module whose name equals the module_weather string resource gets its own banner
            // site id, and every other module uses the default one.
            if(module.getName().equals(getContext().getResources().getString(R.string.module_weather)))
            {
                adLayout.setAdSiteID(Configuration.admarvel_siteid_wea_std_banner());
            } else {
                adLayout.setAdSiteID (Configuration.admarvel_siteid_defmod_std_banner());
            }
        } 
    }    
}
