/*
 * Loads the product name and version from product-info.mf, which AppRuntime.getFile resolves under
 * SOLRAFEN_HOME when that is a directory and otherwise under the working directory. The file is
 * parsed as XML with SAX, and MfHandler keeps the trimmed text of the name and version elements
 * seen before any components element. A missing or unreadable file gives a ProductInfo with empty
 * name and version. The short version keeps at most the first three dot-separated parts.
 */
package solrafen.frameworks.util.product;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Product information, name and version.
 */
public class ProductInfo {
  private static final Logger sLog = LoggerFactory.getLogger(ProductInfo.class);

  private static final String PRODUCT_INFO_MF = "product-info.mf";

  private static ProductInfo PRODUCT_INFO = null;

  /**
   * Created once under the class lock and then cached, including the empty fallback, so a file
   * added later is not read until the JVM restarts.
   */
  public synchronized static ProductInfo getProductInfo() {
    if (PRODUCT_INFO == null) {
      PRODUCT_INFO = readProductInfo();
    }
    return PRODUCT_INFO;
  }

  /**
   * Any error while reading is logged and falls through to the empty fallback; the stream is
   * closed in the finally block on every path.
   */
  static ProductInfo readProductInfo() {
    File mf = AppRuntime.getFile(PRODUCT_INFO_MF);
    if (mf.isFile()) {
      FileInputStream fis = null;
      try {
        fis = new FileInputStream(mf);
        return readProductInfo(fis);
      } catch (Throwable err) {
        sLog.error("Unable to read product-info from [], error: " + err);
      } finally {
        if (fis != null) {
          try {
            fis.close();
          } catch (Exception ignore) {
            // Empty
          }
        }
      }
    }
    return new ProductInfo("", "");
  }

  /**
   * A null stream gives null. Warnings and recoverable errors reach the empty MfHandler methods
   * and are ignored.
   */
  static ProductInfo readProductInfo(InputStream pFis) throws Exception {
    if (pFis != null) {
      XMLReader xml = XMLReaderFactory.createXMLReader();
      // Do not resolve external entities.
      xml.setFeature("http://xml.org/sax/features/external-general-entities", false);
      xml.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      MfHandler hdlr = new MfHandler();
      xml.setContentHandler(hdlr);
      xml.setErrorHandler(hdlr);
      xml.parse(new InputSource(pFis));
      return new ProductInfo(hdlr.mName, hdlr.mVersion);
    }
    return null;
  }

  static String parseShortVersion(String pVersion) {
    if (pVersion == null) {
      return null;
    }
    String[] parts = pVersion.split("[.]");
    if (parts.length > 3) {
      return parts[0] + "." + parts[1] + "." + parts[2];
    } else {
      return pVersion;
    }
  }

  private final String mName;
  private final String mVersion;
  private final String mShortVersion;

  private ProductInfo(String pName, String pVersion) {
    mName = pName;
    mVersion = pVersion;
    mShortVersion = parseShortVersion(mVersion);
  }

  public String getName() {
    return mName;
  }

  public String getVersion() {
    return mVersion;
  }

  public String getShortVersion() {
    return mShortVersion;
  }

  private static class MfHandler implements ContentHandler, ErrorHandler {
    private final StringBuffer mBuffer = new StringBuffer();
    private String mName;
    private String mVersion;
    private boolean mSkip;

    MfHandler() {
    }

    @Override
    public void setDocumentLocator(Locator pLocator) {
    }

    @Override
    public void startDocument() throws SAXException {
    }

    @Override
    public void endDocument() throws SAXException {
    }

    @Override
    public void startPrefixMapping(String pPrefix, String pUri) throws SAXException {
    }

    @Override
    public void endPrefixMapping(String pPrefix) throws SAXException {
    }

    @Override
    public void startElement(String pUri, String pLocalName, String pQName, Attributes pAtts) throws SAXException {
      // Clearing the buffer at each name or version start ensures only that element's text is read
      // at its end tag.
      if ("name".equalsIgnoreCase(pLocalName)
              || "version".equalsIgnoreCase(pLocalName)) {
        mBuffer.setLength(0);
      } else if ("components".equalsIgnoreCase(pLocalName)) {
        // mSkip is never cleared, so name and version elements inside or after components are
        // ignored for the rest of the document.
        mSkip = true;
      }
    }

    @Override
    public void endElement(String pUri, String pLocalName, String pQName) throws SAXException {
      if (mSkip) {
        return;
      }
      // A repeated name or version element overwrites the earlier value.
      if ("name".equalsIgnoreCase(pLocalName)) {
        mName = mBuffer.toString().trim();
      } else if ("version".equalsIgnoreCase(pLocalName)) {
        mVersion = mBuffer.toString().trim();
      }
    }

    @Override
    public void characters(char[] pCh, int pStart, int pLength) throws SAXException {
      if (mSkip) {
        return;
      }
      mBuffer.append(pCh, pStart, pLength);
    }

    @Override
    public void ignorableWhitespace(char[] pCh, int pStart, int pLength) throws SAXException {
    }

    @Override
    public void processingInstruction(String pTarget, String pData) throws SAXException {
    }

    @Override
    public void skippedEntity(String pName) throws SAXException {
    }

    @Override
    public void warning(SAXParseException pException) throws SAXException {
    }

    @Override
    public void error(SAXParseException pException) throws SAXException {
    }

    @Override
    public void fatalError(SAXParseException pException) throws SAXException {
    }
  }
}
