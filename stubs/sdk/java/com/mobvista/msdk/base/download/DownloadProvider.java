// Stand-in for the Mobvista ad SDK (outside ad service, not rebuilt): the downloader that the plugin host is given.
package com.mobvista.msdk.base.download;

public class DownloadProvider {
}
