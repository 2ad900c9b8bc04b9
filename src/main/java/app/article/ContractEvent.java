package app.article;

/**
 * イベント種別を定義します。
 */
public enum ContractEvent {

    /**
     * 初回起動イベント
     */
    FIRST_BOOT,

    /**
     * 契約完了イベント
     */
    CONTRACT_COMPLETE,

    /**
     * リセット完了イベント
     */
    RESET_COMPLETE,

    /**
     * 解約完了イベント
     */
    CANCEL_CONTRACT_COMPLETE,

    /**
     * 解約チェックイベント
     */
    CANCEL_CONTRACT_CHECK,

    /**
     * アプリケーション更新イベント
     */
    APPLICATION_UPDATE,

    /**
     * 設定OFFからONへの変更イベント
     */
    CHANGE_SETTING_OFF_TO_ON,

    /**
     * 設定ONからOFFへの変更イベント
     */
    CHANGE_SETTING_ON_TO_OFF;
}
