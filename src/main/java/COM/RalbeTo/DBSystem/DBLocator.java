/*
 * Declares a row locator that can be copied into another session with a per-table rate, report its
 * size, be written into a byte buffer at an offset, and be turned into an object or a string.
 */
package COM.RalbeTo.DBSystem;

import COM.RalbeTo.Dbcp.ServerException;

//*
// * 行ロケータクラス。<p>
//*/
public interface DBLocator {

	//*
	// * copyを作成。<br>
	// * @param session コピー先のセッション
	// * @param tabRate テーブル単位のロック省略率
	//*
	public DBLocator copy(DBSession session, byte tabRate)
		throws ServerException;

	//*
	// * サイズを取得。<br>
	// * @return ロケータサイズ
	//*
	public int size()
		throws ServerException;

	//*
	// * バイト配列に変換。<br>
	//*
	public int toBytes(int tabId, int implTabId, byte[] buffer, int bufferOffset)
		throws ServerException;

	public int toBytes(byte[] buffer, int bufferOffset)
		throws ServerException;

	//*
	// * オブジェクトに変換。<br>
	//*
	public Object toObject(byte tabRate)
		throws ServerException;

	//*
	// * 文字列に変換。<br>
	//*
	public String toString(byte tabRate)
		throws ServerException;
}
