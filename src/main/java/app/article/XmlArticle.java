/*
 * Holds one notification article read from XML and answers the Article queries from it. parse
 * turns pull-parser events into two maps keyed by element name, one for element text and one for
 * that element's attributes. validate then checks that every Element2 element is present, converts
 * the date text to epoch milliseconds and the type text to an Integer, and applies the per-type
 * attribute rule. Element2 reads and writes both maps, so parse must succeed before getDate,
 * getType or toString are used. The locale getters pick the Japanese element only for Locale.JAPAN
 * and the English one otherwise.
 */
package app.article;

import android.content.Context;
import android.text.TextUtils;
import android.util.Xml;

import com.garrebex.voip.android.com050plus.R;

import app.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import pcall.network.OssException;
import pcall.network.Result;

/**
 * お知らせのXML記事を処理します。
 */
public class XmlArticle extends Result implements Article {

    /**
     * ログ用タグ
     */
    private static final String LOG_TAG = "d";

    /**
     * 解析されたXMLを記憶します。
     */
    private Map<String, Object> values = new HashMap<String, Object>();
    /**
     * Attributes of each start tag, keyed by element name; a tag seen more than once keeps only
     * the attributes of its last occurrence.
     */
    private Map<String, Map<String, String>> attributes = new HashMap<String, Map<String, String>>();

    /**
     * Stays null unless setError is called; parsing leaves it untouched.
     */
    private OssException error = null;

    /**
     * コンストラクタ
     */
    public XmlArticle(String url) {
        super(url);
    }

    /**
     * Returns a fresh formatter on each call; it uses the default locale and time zone, so the
     * parsed milliseconds depend on the device's zone.
     */
    private DateFormat createDateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); // HH is 24 hours
    }

    /**
     * 必須要素の存在を確認する等のバリデーションを実施します。
     *
     * @throws XmlPullParserException 不正な場合
     */
    private void validate() throws XmlPullParserException {
        // Runs first so the later steps can assume DATE, TYPE and both information elements have
        // entries in the values and attributes maps.
        for (Element2 elem : Element2.values()) {
            if (elem.isRequired() && (elem.isPresent(this) == false)) {
                throw new XmlPullParserException("Element " + elem.getElementName() + " not found.");
            }
        }

        // 日付フォーマットが正しい事
        try {
            Calendar calendar = Calendar.getInstance();
            DateFormat dateFormat = createDateFormat();

            // An empty element such as <date/> keeps the null stored at its start tag, which is
            // reported here as a parse failure.
            String dateText = Element2.DATE.getStringValue(this);
            if (dateText == null) {
                throw new ParseException("Date is empty.", 0);
            }
            Date date = dateFormat.parse(dateText);
            calendar.setTime(date);

            // The text is replaced by a Long of epoch milliseconds, the type getLongValue later
            // casts to.
            Element2.DATE.setValue(this, calendar.getTimeInMillis());
        } catch (ParseException e) {
            throw new XmlPullParserException("Date format faild.");
        }

        // タイプ値が正しい事
        int type = 0;
        try {
            // An empty type element stores null, and Integer.parseInt(null) throws
            // NumberFormatException, so it fails the same way as non-numeric text.
            type = Integer.parseInt(Element2.TYPE.getStringValue(this));
            Element2.TYPE.setValue(this, type);
        } catch (NumberFormatException e) {
            throw new XmlPullParserException("Number format faild.");
        }
        // Types 1 and 3 need nothing more; type 2 also needs a link attribute on both information
        // elements; any other number, such as 0 or 4, rejects the article.
        switch (type) {
            case 1:
            case 3:
                break;

            case 2:
                // 属性の存在を確認。
                if (Element2.INFO_JA.hasAttribute(this, Attribute.LINK) == false) {
                    throw new XmlPullParserException("Attribute " + Attribute.LINK.getName() + " not found.");
                }

                if (Element2.INFO_EN.hasAttribute(this, Attribute.LINK) == false) {
                    throw new XmlPullParserException("Attribute " + Attribute.LINK.getName() + " not found.");
                }

                break;

            default:
                throw new XmlPullParserException(type + " is illegal Type value.");
        }
    }

    @Override
    public OssException getError() {
        return error != null ? error : null;
    }

    @Override
    public boolean hasApplicationInfo() {
        return Element2.APPLICATION_INFO.isPresent(this);
    }

    @Override
    public String getNotificationTitle(Context context) {

        // Both branches read the default-locale title, so the resource string is used exactly when
        // that title is null or empty; with Locale.JAPAN as default this checks title-ja, with any
        // other locale title-en.
        if (TextUtils.isEmpty(getTitle())) {
            return context.getString(R.string.push_notify_title);
        } else {
            return getTitleFor(Locale.getDefault());
        }
    }

    @Override
    public String getLinkDefault() {
        return getLink(Locale.getDefault());
    }

    @Override
    public String getInfoDefault() {
        return getInfo(Locale.getDefault());
    }

    @Override
    public String getArticleNumber() {
        return Element2.ARTICLE_NUMBER.getStringValue(this);
    }

    @Override
    public String getTitle() {
        return getTitleFor(Locale.getDefault());
    }

    @Override
    public int getType() {
        return Element2.TYPE.getIntValue(this);
    }

    @Override
    public String getLink(Locale locale) {
        // Matches only ja_JP exactly: Locale.JAPANESE (language ja, no country) and every other
        // locale fall through to the English element.
        if (Locale.JAPAN.equals(locale)) {
            return Element2.INFO_JA.getAttributeValue(this, Attribute.LINK);
        }

        return Element2.INFO_EN.getAttributeValue(this, Attribute.LINK);
    }

    @Override
    public String getInfo(Locale locale) {
        if (Locale.JAPAN.equals(locale)) {
            return Element2.INFO_JA.getStringValue(this);
        }

        return Element2.INFO_EN.getStringValue(this);
    }

    @Override
    public String getTitleFor(Locale locale) {
        if (Locale.JAPAN.equals(locale)) {
            return Element2.TITLE_JA.getStringValue(this);
        }

        return Element2.TITLE_EN.getStringValue(this);
    }

    @Override
    public void setError(OssException e) {
        error = e;
    }

    @Override
    public long getDate() {
        return Element2.DATE.getLongValue(this);
    }

    /**
     * 解析します。
     *
     * @param stream ストリーム
     * @throws IOException           解析中にエラーが発生した場合。
     * @throws XmlPullParserException エラーが発生した場合は、このExceptionをスローします。
     */
    public void parse(InputStream stream) throws IOException, XmlPullParserException {
        // Each START_TAG records the element with a null value plus its attributes; a TEXT event
        // replaces that null only while currentTag is set, and END_TAG clears it. Text after a
        // child's end tag inside its parent is therefore dropped, while whitespace between a
        // parent's start tag and its first child becomes the parent's value.
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(stream, "UTF-8");

        String currentTag = null;
        while (true) {
            int event = parser.next();
            if (event == XmlPullParser.END_DOCUMENT) {
                break;
            } else
                if (event == XmlPullParser.END_TAG) {
                    currentTag = null;

                } else
                    if (event == XmlPullParser.START_TAG) {
                        Logger.verbose(LOG_TAG, "XmlPullParser: START_TAG=[" + parser.getName() + "]");
                        currentTag = parser.getName();

                        HashMap<String, String> attributeMap = new HashMap<String, String>();

                        for (int index = 0; index < parser.getAttributeCount(); index++) {
                            attributeMap.put(parser.getAttributeName(index),
                                    parser.getAttributeValue(index));
                        }

                        // The null marks the element as present for isPresent even when it has no
                        // text.
                        values.put(parser.getName(), null);

                        attributes.put(parser.getName(), attributeMap);
                    } else
                        if (event == XmlPullParser.TEXT) {
                            if (currentTag != null) {
                                // An element that appears twice ends with the text of its last
                                // occurrence.
                                values.put(currentTag, parser.getText());
                            }
                        }
        }

        // 解析したXMLをバリデートする。
        validate();
    }

    /**
     * 解析します。
     *
     * @param xmlBytes バイト配列
     * @throws IOException           解析中にエラーが発生した場合。
     * @throws XmlPullParserException エラーが発生した場合は、このExceptionをスローします。
     */
    public void parseBytes(byte[] xmlBytes) throws IOException, XmlPullParserException {
        parse(new ByteArrayInputStream(xmlBytes));
    }

    @Override
    public String toString() {

        // getDate and getType unbox the Long and Integer stored by validate, so this needs an
        // article that validate has processed.
        boolean appliInfo = hasApplicationInfo();
        String artNo = getArticleNumber();
        String titleJa = getTitleFor(Locale.JAPAN);
        String titleEn = getTitleFor(Locale.US);
        long date = getDate();
        int type = getType();
        String infoJa = getInfo(Locale.JAPAN);
        String infoEn = getInfo(Locale.US);
        String linkJa = getLink(Locale.JAPAN);
        String linkEn = getLink(Locale.US);

        StringBuilder buffer = new StringBuilder()
                .append("XmlContents:\n")
                .append("ApplicationInfo=[")
                .append(appliInfo)
                .append("]\n")
                .append("ArticleNumber=[")
                .append(artNo)
                .append("]\n")
                .append("TitleJa=[")
                .append(titleJa)
                .append("]\n")
                .append("TitleEn=[")
                .append(titleEn)
                .append("]\n")
                .append("Date=[")
                .append(date)
                .append("]\n")
                .append("Type=[")
                .append(type)
                .append("]\n")
                .append("InfoJa=[")
                .append(infoJa)
                .append("]\n")
                .append("InfoEn=[")
                .append(infoEn)
                .append("]\n")
                .append("LinkJa=[")
                .append(linkJa)
                .append("]\n")
                .append("LinkEn=[")
                .append(linkEn)
                .append("]");

        return buffer.toString();
    }

    /**
     * Key to parsed XML elements.
     */
    private enum Element2 {
        /**
         * All eight constants return true from isRequired, so validate demands every one of these
         * elements.
         */
        APPLICATION_INFO {
            @Override
            String getElementName() {
                return "info-050plus";
            }

            @Override
            boolean isRequired() {
                return true;
            }
        },
        ARTICLE_NUMBER {
            @Override
            String getElementName() {
                return "article-no";
            }

            @Override
            boolean isRequired() {
                return true;
            }
        },
        TITLE_JA {
            @Override
            String getElementName() {
                return "title-ja";
            }

            @Override
            boolean isRequired() {
                return true;
            }
        },
        TITLE_EN {
            @Override
            String getElementName() {
                return "title-en";
            }

            @Override
            boolean isRequired() {
                return true;
            }
        },
        DATE {
            @Override
            String getElementName() {
                return "date";
            }

            @Override
            boolean isRequired() {
                return true;
            }
        },
        TYPE {
            @Override
            String getElementName() {
                return "type";
            }

            @Override
            boolean isRequired() {
                return true;
            }
        },
        INFO_JA {
            @Override
            String getElementName() {
                return "information-ja";
            }

            @Override
            boolean isRequired() {
                return true;
            }
        },
        INFO_EN {
            @Override
            String getElementName() {
                return "information-en";
            }

            @Override
            boolean isRequired() {
                return true;
            }
        };

        /**
         * Presence means a start tag was seen, whatever its text, because parse stores null for
         * every element it opens.
         */
        boolean isPresent(XmlArticle contents) {
            return contents.values.containsKey(getElementName());
        }

        /**
         * validate calls this only after confirming both information elements are present, so
         * their attribute maps exist.
         */
        boolean hasAttribute(XmlArticle contents, Attribute attribute) {
            Map<String, String> values = contents.attributes.get(getElementName());

            return values.containsKey(attribute.getName());
        }

        String getStringValue(XmlArticle contents) {
            return (String) contents.values.get(getElementName());
        }

        /**
         * For types 1 and 3 validation does not require the link attribute, so getLink can return
         * null for them.
         */
        String getAttributeValue(XmlArticle contents, Attribute attribute) {
            Map<String, String> values = contents.attributes.get(getElementName());

            return values.get(attribute.getName());
        }

        /**
         * The stored object is an Integer only after validate has replaced the type text.
         */
        int getIntValue(XmlArticle contents) {
            return (Integer) contents.values.get(getElementName());
        }

        long getLongValue(XmlArticle contents) {
            return (Long) contents.values.get(getElementName());
        }

        /**
         * Lets validate overwrite the string text with its converted value under the same
         * element-name key.
         */
        void setValue(XmlArticle contents, Object value) {
            contents.values.put(getElementName(), value);
        }

        abstract String getElementName();

        abstract boolean isRequired();
    }

    /**
     * Names the attributes read from elements; only the link attribute is defined.
     */
    enum Attribute {
        LINK {
            @Override
            String getName() {
                return "link";
            }
        };

        abstract String getName();
    }
}
