package com.vivo.ic.dm.network;

/**
 * Stand-in for the maker's download library type com.vivo.ic.dm.network.IHttpDownload: the HTTP
 * request handed to DownloadLifeListener.onRequestFailed.
 */
public interface IHttpDownload {
}
