/*
 * Each page is a new StatusFragment for a folder under external storage. Position 0 gets
 * WhatsApp's status folder and every other position gets the Business one. tabCount sets how many
 * pages there are, and BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT resumes only the page on screen.
 */
package com.taldatia.instadownloader.all.videodownloader.WAStatus.Adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.taldatia.instadownloader.all.videodownloader.WAStatus.Fragments.StatusFragment;

/**
 * One status list a tab: tab 0 WhatsApp's statuses, tab 1 WhatsApp Business's.
 */
public class PageAdapter extends FragmentStatePagerAdapter {
    private final int tabCount;

    public PageAdapter(FragmentManager fm, int tabCount) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.tabCount = tabCount;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return StatusFragment.newInstance(position == 0 ? "WhatsApp/Media/.Statuses" : "WhatsApp Business/Media/.Statuses");
    }

    @Override
    public int getCount() {
        return tabCount;
    }
}
