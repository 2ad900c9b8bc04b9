package app.article;

import android.content.Context;

import java.util.Locale;

import pcall.network.OssException;

/**
 * お知らせ記事の情報を操作を提供します。
 */
public interface Article {

    /**
     * エラー項目を取得します。
     */
    OssException getError();

    /**
     * 「ISP電話機能アプリケーション情報」項目があるかチェックします。
     *
     * @return 存在する場合、trueを返します。
     */
    boolean hasApplicationInfo();

    /**
     * 通知位に表示するタイトルを取得します。
     */
    String getNotificationTitle(Context context);

    /**
     * 詳細リンクのデフォルト言語対応プロパティ値を取得します。
     *
     * @return リンク文字列
     */
    String getLinkDefault();

    /**
     * 詳細情報のデフォルト言語対応プロパティ値を取得します。
     *
     * @return 詳細情報の文字列
     */
    String getInfoDefault();

    /**
     * 記事番号を取得します。
     *
     * @return 記事番号
     */
    String getArticleNumber();

    /**
     * タイトルのデフォルト言語対応プロパティ値を取得します。
     *
     * @return タイトルの文字列
     */
    String getTitle();

    /**
     * タイプ値を取得します。
     *
     * @return タイプ値
     */
    int getType();

    /**
     * 言語別の詳細リンクを取得します。
     *
     * @param locale ロケール
     * @return 言語別の詳細リンクURL
     */
    String getLink(Locale locale);

    /**
     * 言語別の詳細情報を取得します。
     *
     * @param locale ロケール
     * @return 言語別の詳細情報
     */
    String getInfo(Locale locale);

    /**
     * 言語別のタイトルを取得します。
     *
     * @param locale ロケール
     * @return 言語別のタイトル
     */
    String getTitleFor(Locale locale);

    /**
     * エラー項目を設定します。
     */
    void setError(OssException e);

    /**
     * 記事の日付を取得します。
     *
     * @return 日付(ミリ秒)
     */
    long getDate();

    /**
     * すべての項目をStringで連結した文字列を取得します。
     */
    String toString();
}
