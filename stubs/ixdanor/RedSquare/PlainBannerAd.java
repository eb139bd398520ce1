// Stand-in for an ad service's banner: a plain view of one solid colour, with no image and no ad service behind it.
package ixdanor.RedSquare;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class PlainBannerAd extends View implements IAndroidGenericAd
{
    boolean Loaded;

    public PlainBannerAd(Context context)
    {
        super(context);
        setBackgroundColor(Color.rgb(0x30, 0x60, 0xa0));
        setMinimumHeight((int)(50 * context.getResources().getDisplayMetrics().density));
    }

    public void OnStart() {}

    public void OnStop() {}

    public void OnResume() {}

    public void OnPause() {}

    public void OnDestroy()
    {
        if (getParent() != null)
            ((ViewGroup)getParent()).removeView(this);
    }

    public void Load()
    {
        Loaded = true;
    }

    public boolean IsLoaded()
    {
        return Loaded;
    }

    public void SetVisible(boolean visible)
    {
        setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public boolean IsVisible()
    {
        return getVisibility() == View.VISIBLE;
    }

    // align: a Gravity, e.g. Gravity.TOP or Gravity.BOTTOM; the banner lies in a FrameLayout.
    public void SetAlignament(int align)
    {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)getLayoutParams();
        params.gravity = align;
        setLayoutParams(params);
    }
}
