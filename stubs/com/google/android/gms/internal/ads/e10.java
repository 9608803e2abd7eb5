// Stand-in for an internal class of the Google Mobile Ads SDK (obfuscated name e10), which no
// registry here serves. The app only names it as a parameter type in app.ads2.
package com.google.android.gms.internal.ads;

public class e10 {
}
