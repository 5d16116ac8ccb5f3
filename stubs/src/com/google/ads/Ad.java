// Stand-in for the AdMob Android SDK (com.google.ads): an ad that listeners hear about.
package com.google.ads;

public interface Ad {
}
