/*
 * Progress callbacks used by Downloader: start, per-chunk status and end.
 */
package br.jus.cnj.pje.office.utils.interfaces;

public interface DownloadClient {

	void onStartDownload(long total);

	void onDownloadStatus(long total, int written);

	void onEndDownload();
}
