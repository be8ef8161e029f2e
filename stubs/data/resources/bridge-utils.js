/* Stand-in for the web utilities script the backend serves to hybrid apps; Robolectric's WebView runs no script. */
