/*
 * Wraps a SAX parser, built by the constructor with external general and parameter entities turned
 * off where the factory supports those features. parseStream runs a caller-supplied OssXmlHandler
 * over the input and returns the map that handler built. parseBytes only wraps a byte array in a
 * stream and hands it to parseStream. The parser field is cleared after the first successful
 * parse, so each instance serves one document.
 */
package app.xml;

import app.oss.OssXmlHandler;

import app.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

/**
 * XML parser wrapper class
 * このクラスのインスタンスの使い回しはできない
 */
public class XmlParser {
    private SAXParser parser = null;

    public XmlParser() {
        try {
            SAXParserFactory parserFactory = SAXParserFactory.newInstance();
            // 外部エンティティを読み込まない
            try {
                // An exception from an unsupported feature is swallowed, and parsing goes on with
                // the factory's default entity handling.
                parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (Exception ignored) {
                // 未対応のパーサーではそのまま続行する
            }
            parser = parserFactory.newSAXParser();
        } catch (SAXException e) {
            // On a factory failure the error is only logged and the parser field stays null.
            Logger.d("SaxXmlParser", "SAXException occurred. ", e);
        } catch (ParserConfigurationException e) {
            Logger.d("SaxXmlParser", "ParserConfigurationException occurred. ", e);
        }
    }

    /**
     * ストリームからXMLを読み込んで解析する
     *
     * @param stream  XMLを吐き出すストリーム
     * @param handler パース処理を行うハンドラ
     *
     * @return 解析結果
     *
     * @throws IOException  ストリーム読み込み時の例外
     * @throws SAXException XML解析処理の例外
     */
    public Map<String, Object> parseStream(InputStream stream, OssXmlHandler handler) throws IOException, SAXException {
        parser.parse(stream, handler);
        // The map is read only after parse returns; if parsing throws, no map is returned and the
        // field is not cleared.
        Map<String, Object> resultMap = handler.getResultMap();

        // インスタンス変数のポインタを解放する
        parser = null;

        return resultMap;
    }

    /**
     * バイナリデータからXMLを読み込んで解析する
     *
     * @param stream  XMLのバイナリデータ
     * @param handler パース処理を行うハンドラ
     *
     * @return 解析結果
     *
     * @throws IOException  ストリーム読み込み時の例外
     * @throws SAXException XML解析処理の例外
     */
    public Map<String, Object> parseBytes(byte[] stream, OssXmlHandler handler) throws IOException, SAXException {
        return parseStream(new ByteArrayInputStream(stream), handler);
    }
}
