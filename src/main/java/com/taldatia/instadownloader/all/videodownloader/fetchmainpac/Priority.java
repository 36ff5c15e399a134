/*
 * Priority a Request may carry; a Request starts at NORMAL.
 */
package com.taldatia.instadownloader.all.videodownloader.fetchmainpac;

public enum Priority {
    NORMAL, HIGH
}
