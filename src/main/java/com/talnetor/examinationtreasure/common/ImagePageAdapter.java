/*
 * Pages through image sources for a ViewPager, reusing at most five ImageViews that Glide fills
 * with each page's source. Tapping any page notifies the single registered observer.
 */
package com.talnetor.examinationtreasure.common;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

public class ImagePageAdapter extends PagerAdapter implements IObservable<Object> {

    private String[] src;
    private ImageView[] views;

    private IObserver<Object> iObserver;

    ImagePageAdapter(Context context, String[] src) {
        this.src = src;
        // With 7 sources only 5 views exist, so position 5 reuses views[0] and position 6 reuses
        // views[1]; with 3 sources there are exactly 3.
        int pageCount = src.length < 5 ? src.length : 5;
        views = new ImageView[pageCount];
        for (int i = 0; i < pageCount; i++) {
            ImageView imageView = new ImageView(context);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            views[i] = imageView;
        }
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        int pageCount = src.length < 5 ? src.length : 5;
        // An empty src gives pageCount 0, but getCount then returns 0, so neither this method nor
        // instantiateItem runs with a zero divisor.
        container.removeView(views[position % pageCount]);
    }

    @Override
    public int getCount() {
        return src.length;
    }

    @Override
    public int getItemPosition( @NonNull Object object) {
        // Returning POSITION_NONE makes notifyDataSetChanged rebuild every page instead of keeping
        // existing ones.
        return POSITION_NONE;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        int pageCount = src.length < 5 ? src.length : 5;
        ImageView imageView = views[position % pageCount];

        Glide.with(imageView).load(src[position]).into(imageView);

        // A reused view may still be attached under another position, so it is detached before
        // being added again.
        container.removeView(imageView);
        container.addView(imageView);
        imageView.setOnClickListener(this::notifyObserver);
        return imageView;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @Override
    public void notifyObserver(Object o) {
        // setObserver must have been called before any page is tapped; the observer always
        // receives null, not the tapped view.
        iObserver.onUpdate(null);
    }

    @Override
    public void removeObserver() {
        this.iObserver = null;
    }

    @Override
    public void setObserver(IObserver<Object> iObserver) {
        this.iObserver = iObserver;
    }
}
