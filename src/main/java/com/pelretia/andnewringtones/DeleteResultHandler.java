package com.pelretia.andnewringtones;

/** Reports through the cache service a cache index file that could not be deleted. */
public class DeleteResultHandler implements FileDeleteTask.DeleteResultListener {
	private final AudioCacheService service;
	private final String path;

	public DeleteResultHandler(AudioCacheService service, String path) {
		this.service = service;
		this.path = path;
	}

	@Override
	public void onDeleteResult(boolean success) {
		if (!success) {
			service.notifyFileError(path, service.getString(R.string.unable_to_delete_file, path));
		}
	}
}
