public class PuyoObj {
	/** ぷよの種類 */
	public int type;
	/** このぷよより上に在るぷよの数 */
	public int upperCount;
	/** 着地状態 */
	public int land;
	/** ぷよの配列添字 */
	public int gridIndex;
	/** 連鎖チェック済みのぷよなら真、まだなら偽 */
	public boolean rensaCheckFlag;
	/** 消滅対象ぷよなら真、まだなら偽 */
	public boolean deleteFlag;
	/** 消滅時使用パターン */
	public int pattern;
	
        PuyoObj(int type) {
            this.type = type;		// 種類
            upperCount = 0;			// 初期化時は０初期化後に設定
            land = 0;
            // -1 marks an object not yet placed in the grid. upperCount is set after construction.
            gridIndex = -1;			// 無初期化
            rensaCheckFlag = false;	// 未チェック
            deleteFlag = false;		// 未対象
            pattern = 0;			// 未設定
        }
}
