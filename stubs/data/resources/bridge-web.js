/* Stand-in for the web core script the backend serves to hybrid apps; Robolectric's WebView runs no script. */
