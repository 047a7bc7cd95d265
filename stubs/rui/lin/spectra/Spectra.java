package rui.lin.spectra;

/**
 * Stand-in for the native audio library's event API: the events a player reports and who hears
 * them.
 */
public class Spectra {
    public enum SpectraEvent {
        ID3V2, DO_PLAY, PLAYING, BUFFER_EMPTY, PAUSED, STOPPING, STOPPED, SEEK_SUCCEEDED,
        END_OF_STREAM, OPEN_STREAM_FAILED
    }

    public interface SpectraEventListener {
        void onSpectraEvent(Spectra spectra, SpectraEvent event);
    }
}
