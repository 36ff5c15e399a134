package com.taldatia.instadownloader.all.videodownloader.fetchmainpac;

/**
 * Which networks a download may use.
 */
public enum NetworkType {
    ALL
}
