package fm.qingting.kadai.qtradio.fm;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The player's state, as the service broadcasts it: 0 stopped, 1 paused, 2 end of stream, 4096
 * playing, 4098 buffering, 4101 connecting, 4113 seek done, 4116 play issued, 8192 play failed,
 * 16384 the stream did not open.
 */
public class PlayStatus implements Parcelable {
    public int state;

    public PlayStatus(int state) {
        this.state = state;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The Creator reads back exactly what is written here. A new field must be written and
        // read in the same order.
        out.writeInt(state);
    }

    public static final Creator<PlayStatus> CREATOR = new Creator<PlayStatus>() {
        @Override
        public PlayStatus createFromParcel(Parcel in) {
            return new PlayStatus(in.readInt());
        }

        @Override
        public PlayStatus[] newArray(int size) {
            return new PlayStatus[size];
        }
    };
}
