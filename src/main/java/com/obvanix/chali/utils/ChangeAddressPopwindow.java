/*
 * Shows a popup with three linked wheels for province, city and area, filled from a region tree
 * read once from an asset. The popup listens to its own wheels: a new province refills the city
 * wheel and, through it, the area wheel, and a new city refills the area wheel. Each refill resets
 * that wheel to its first entry, so selections have to be made from the top level down. Either
 * button closes the popup, and only the confirm button passes the chosen names on.
 */
package com.obvanix.chali.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.obvanix.chali.R;
import com.obvanix.chali.utils.wheelview.OnWheelChangedListener;
import com.obvanix.chali.utils.wheelview.OnWheelClickedListener;
import com.obvanix.chali.utils.wheelview.WheelView;
import com.obvanix.chali.utils.wheelview.adapter.WheelTextAdapter;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The region picker: three wheels, province, city and area, over the regions of
 * assets/region.json. Choosing a province refills the cities, choosing a city refills the areas,
 * and 确定 hands the three names to the listener.
 */
public class ChangeAddressPopwindow extends PopupWindow implements View.OnClickListener,
        OnWheelChangedListener, OnWheelClickedListener {

    public interface OnAddressCListener {
        void onClick(String province, String city, String area);
    }

    private final Context context;
    /**
     * The parsed region tree: an array of provinces, each holding a city array, each city holding
     * an area array; read once in the constructor and not changed afterwards.
     */
    private final JSONArray regions;
    private final WheelView wvProvince;
    private final WheelView wvCity;
    private final WheelView wvArea;
    private OnAddressCListener listener;

    public ChangeAddressPopwindow(Context context) {
        super(context);
        this.context = context;
        regions = load(context);
        View view = LayoutInflater.from(context).inflate(R.layout.pop_address, null);
        wvProvince = (WheelView) view.findViewById(R.id.wv_province);
        wvCity = (WheelView) view.findViewById(R.id.wv_city);
        wvArea = (WheelView) view.findViewById(R.id.wv_area);
        view.findViewById(R.id.btn_sure).setOnClickListener(this);
        view.findViewById(R.id.btn_cancel).setOnClickListener(this);
        setContentView(view);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        for (WheelView wheel : new WheelView[]{wvProvince, wvCity, wvArea}) {
            wheel.addChangingListener(this);
            wheel.addClickingListener(this);
        }
        wvProvince.setViewAdapter(new WheelTextAdapter(context, names(regions)));
        // Fills the city wheel for the first province, which in turn fills the area wheel, so all
        // three wheels show entries once construction ends.
        fillCities();
    }

    private static JSONArray load(Context context) {
        try (InputStream in = context.getAssets().open("region.json")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return new JSONArray(out.toString("UTF-8"));
        } catch (IOException | JSONException e) {
            // A missing or malformed asset makes construction fail with an unchecked exception
            // instead of leaving the picker empty.
            throw new IllegalStateException("region.json", e);
        }
    }

    /** The names in a level of the regions: objects with a name, or plain names. */
    private static List<String> names(JSONArray level) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < level.length(); i++) {
            // Entries that are objects are shown by their name field; any other entry is shown as
            // its string form.
            names.add(level.optJSONObject(i) != null ? level.optJSONObject(i).optString("name") : level.optString(i));
        }
        return names;
    }

    private JSONArray cities() {
        return regions.optJSONObject(wvProvince.getCurrentItem()).optJSONArray("city");
    }

    private void fillCities() {
        // setViewAdapter puts the city wheel back at index 0 without firing onChanged, so the
        // areas are refilled here directly.
        wvCity.setViewAdapter(new WheelTextAdapter(context, names(cities())));
        fillAreas();
    }

    private void fillAreas() {
        wvArea.setViewAdapter(new WheelTextAdapter(context, names(cities().optJSONObject(wvCity.getCurrentItem()).optJSONArray("area"))));
    }

    /**
     * Matches by exact text and sets the index without animation, which fires onChanged for that
     * wheel and refills the wheels below it; a name that is not found leaves the wheel where it
     * was.
     */
    private static void select(WheelView wheel, String name) {
        WheelTextAdapter adapter = (WheelTextAdapter) wheel.getViewAdapter();
        for (int i = 0; i < adapter.getItemsCount(); i++) {
            if (adapter.getItemText(i).equals(name)) {
                wheel.setCurrentItem(i);
            }
        }
    }

    private static String selected(WheelView wheel) {
        return ((WheelTextAdapter) wheel.getViewAdapter()).getItemText(wheel.getCurrentItem());
    }

    /** Turns the wheels to these names, where the regions hold them. */
    public void setAddress(String province, String city, String area) {
        // Order matters: selecting the province refills and resets the city and area wheels, so
        // the city must be chosen after it, and the area after the city.
        select(wvProvince, province);
        select(wvCity, city);
        select(wvArea, area);
    }

    public void setAddresskListener(OnAddressCListener listener) {
        this.listener = listener;
    }

    @Override
    public void onChanged(WheelView wheel, int oldValue, int newValue) {
        if (wheel == wvProvince) {
            fillCities();
        } else if (wheel == wvCity) {
            fillAreas();
        }
    }

    @Override
    public void onItemClicked(WheelView wheel, int itemIndex) {
        // A tap on an item scrolls the wheel to it, and the change listeners fire as the current
        // item moves during that scroll.
        wheel.setCurrentItem(itemIndex, true);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_sure && listener != null) {
            listener.onClick(selected(wvProvince), selected(wvCity), selected(wvArea));
        }
        dismiss();
    }
}
