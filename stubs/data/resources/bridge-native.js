/* Stand-in for the Android native bridge script the backend serves to hybrid apps; Robolectric's WebView runs no script. */
