package com.pelretia.andnewringtones;

/** The audio service the soundboard screens bind; it differs from AudioService only in its action names. */
public class SoundboardService extends AudioService {
	@Override
	protected String getActionPrefix() {
		return "com.pelretia.andnewringtones.soundboard.action.";
	}
}
