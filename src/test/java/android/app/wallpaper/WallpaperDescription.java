// Stand-in for the SDK 36 class that Robolectric's wallpaper shadow names; absent from the SDK 35 jar.
package android.app.wallpaper;

public final class WallpaperDescription {
}
