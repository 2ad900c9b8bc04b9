/*
 * Simple XML binds this class to an "upd" root element. It holds the update notice text and
 * download links in two languages, a version code and the check interval, and toString renders
 * every field for logging.
 */
package app.update;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * With strict set to false, elements the class does not declare are ignored when reading instead
 * of failing the parse.
 */
@Root(name="upd", strict = false)
public class UpdateXmlContents {
	@Element(name="xmlver")
	public String xmlVersion;

    @Element(name = "vercode")
    public int versionCode;

	/**
	 * data = true writes the value as a CDATA section when serialized.
	 */
	@Element(name="updwrite", data = true)
	public String updateWrite;

	@Element(name="updwrite-en", data = true)
	public String updateWriteEn;

	@Element(name="link", data = true)
	public String downloadLink;

	@Element(name="link-en", data = true)
	public String downloadLinkEn;

	/** Milliseconds until the next periodic check. */
	@Element(name="interval")
	public long checkInterval;

	@Override
	public String toString() {
		StringBuffer str = new StringBuffer();
		str.append("XmlContents:\n");
		str.append("xmlver=[").append(xmlVersion).append("]\n");
        str.append("vercode=[").append(versionCode).append("]\n");
		str.append("updwrite=[").append(updateWrite).append("]\n");
		str.append("updwrite-en=[").append(updateWriteEn).append("]\n");
		str.append("link=[").append(downloadLink).append("]\n");
		str.append("link-en=[").append(downloadLinkEn).append("]\n");
		str.append("interval=[").append(checkInterval).append("]\n");
		return str.toString();
	}
}
