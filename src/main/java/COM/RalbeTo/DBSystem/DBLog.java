package COM.RalbeTo.DBSystem;

import java.io.PrintWriter;

//*
// * DataBase Transaction Log Interface.<p>
//*/
public interface DBLog extends DBAccessor {
	/**
	 * Op bits marking that a log row carries data: 0x100 for old values and 0x200 for new, as
	 * DBLogCache prints them.
	 */
	public static final int MASK_DATA = 0x0300;

	//*
	// * トランザクションログの終了。<br>
	// * @param commitFlag コミットフラグ
	// * @param rowId 行ID
	//*
	public void endLog(boolean commitFlag, long rowId)
		throws DBException;

	//*
	// * ログの書き出し。<br>
	// * @param rowId 行ID
	// * @param crc CRC
	//*
	public void flush(long rowId, long crc)
		throws DBException;

	//*
	// * テーブル操作ログを記録。<br>
	// * @param table テーブル
	// * @param op ログの動作種別
	// * @param append 追加フラグ
	// * @param crc CRC
	//*
	public void log(DBTable table, int op, boolean append, long crc)
		throws DBException;

	//*
	// * コントロールログを記録。<br>
	// * @param op ログの動作種別
	//*
	public void logCtl(int op, long compPoint,
			long crcSeq, byte[][] sequence, long rowId)
		throws DBException;

	//*
	// * トランザクションログを出力。<br>
	// * @param writer ライター
	// * @param summary サマリ情報を出力
	// * @param detail 詳細情報を出力
	//*
	public void publishTrans(PrintWriter writer, boolean summary, boolean detail)
		throws DBException;

	public boolean recover(XARecover recover)
			throws DBException;

	/**
	 * modeBase and modeIndex are bit masks matched against op codes. DBLogCache keeps the last
	 * flag as reset.
	 */
	public void set(DBStnt stnt, DBImpl impl,
			int modeBase, int modeIndex, boolean logFlag);

	//*
	// * トランザクションログの開始。<br>
	// * @param rowId 行ID
	//*
	public void startLog(long rowId, long crc)
		throws DBException;
}
