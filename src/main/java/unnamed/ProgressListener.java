package unnamed;

/** Told each stage of a recognition: "loading_scanner", "finding_board", "preparing_board" and "reading_pieces".  **/
public interface ProgressListener {
	void report(String stage);
}
