// Stand-in for androidx.window (not served here), for a device that reports no folds: nothing
// implements this type, so no fold is ever reported.
package androidx.window.layout;

public interface FoldingFeature extends DisplayFeature {
    boolean isSeparating();

    OcclusionType getOcclusionType();

    Orientation getOrientation();

    final class OcclusionType {
        public static final OcclusionType NONE = new OcclusionType();
        public static final OcclusionType FULL = new OcclusionType();

        private OcclusionType() {
        }
    }

    final class Orientation {
        public static final Orientation VERTICAL = new Orientation();
        public static final Orientation HORIZONTAL = new Orientation();

        private Orientation() {
        }
    }
}
