/*
 * Stand-in for FMOD's audio device (org.fmod.FMODAudioDevice from the FMOD Ex Android library),
 * which feeds the native sound engine's output to the device. There is no sound engine here, so
 * starting and stopping it does nothing.
 */
package org.fmod;

public class FMODAudioDevice {
	public void start() {
	}

	public void stop() {
	}
}
