/*
 * Turns an RSS document into a list of Article objects as a SAX content handler. startElement
 * clears the shared text buffer and takes image URLs from enclosure, media:content and thumbnail
 * attributes. characters gathers text, and endElement routes that text into the current Article by
 * element name. At each closing item, endElement filters the article, fills in fallbacks and an
 * image, appends it to the list and starts a new Article. Parsing is stopped with a SAXException
 * after 20 accepted items, and getItems returns whatever has been collected so far.
 */
package app.rss;

import java.util.ArrayList;

import app.headlines.Article;
import app.headlines.ConflictEntry;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class RssItemParser extends DefaultHandler
{
    /**
     * Article being filled. It is replaced after each accepted item and again at every opening
     * item tag.
     */
    private Article elemento = new Article();
    /**
     * Description text of the current item, kept as the second place to search for an image at the
     * closing item tag.
     */
    private String m_descrizione="";
    /**
     * Accepted articles in document order, handed out as-is by getItems.
     */
    private final ArrayList listaElementi = new ArrayList();
    /**
     * Becomes true at the first item and is never reset. Until then endElement ignores every
     * element, so channel-level title or link elements before the first item are not applied to
     * any article.
     */
    private boolean inElemento = false;
    /**
     * Count of accepted items, checked against the cap of 20.
     */
    private int m_numeroElementi = 0;
    /**
     * Shared by all elements: cleared in startElement, appended to in characters, read in
     * endElement. For an element with child elements it holds only the text after the last child's
     * start.
     */
    private final StringBuffer value = new StringBuffer();
    /**
     * getText of the last accepted item. An item whose getText equals it is dropped, so only
     * consecutive repeats are caught.
     */
    private String m_ultimoLink = ""; // serve per escludere articoli ripetuti...
    private ConflictEntry config=null;
    /**
     * Scheme plus authority, prefixed to links that do not start with "http".
     */
    private String m_base="";

    public RssItemParser(ConflictEntry configurazione,String base)
    {
        config = configurazione;
        m_base = base;
    }

    private String getSrcImmagine(String content) {
        String immagine = null;
        int p = 0;

        try {
            while ((p = content.indexOf(".jpg", p)) > 0) {
                // p now points just past ".jpg", the end of the returned substring.
                p+=4;

                if ((content.charAt(p)=='"') ||
                    (content.charAt(p)=='?')) {
                    // Searches backwards from the start of ".jpg" for a quote that opens an
                    // absolute URL.
                    int i = content.lastIndexOf("\"http", p - 4);
                    if ((i > 0) && (p > i)) {
                        immagine = content.substring(i + 1, p);
                        break;
                    }
                    // Fallback for a relative path in a src attribute; the +5 skips the text
                    // src=".
                    i = content.lastIndexOf("src=\"", p);
                    if ((i > 0) && (p > i)) {
                        immagine = content.substring(i + 5, p);
                        break;
                    }
                }
            }

            if (immagine!= null) {
                // An embedded quote means start and end were taken from different attributes, so
                // the match is discarded.
                if(immagine.contains("\"")) {
                    immagine=null;
                }
            }
        } catch (Exception e) {
            // For example, charAt throws when ".jpg" is the last text in content; this is treated
            // as no image.
            immagine=null;
        }
        return immagine;
    }

    public ArrayList getItems() {
        return this.listaElementi;
    }

    /**
     * The parser may hand one element's text over in several chunks, so chunks are appended rather
     * than assigned.
     */
    @Override
    public void characters( final char[] ch, final int start, final int length )
    {
        value.append(new String(ch,start,length));
    }

    @Override
    public void endElement( String namespaceURI, String localName, String qName )
            throws SAXException
    {
        if( !inElemento)
        {
            return;
        }
        // title is compared on qName ignoring case, every other element on its lowercased local
        // name. With namespace awareness on, dc:creator and content:encoded arrive as "creator"
        // and "encoded".
        localName=localName.toLowerCase();

        if ( qName.equalsIgnoreCase("title") )
        {
            elemento.setText(value.toString());
        }
        else if ( localName.equals("description") )
        {
            // With priority 1 the description also becomes HTML content. When both description and
            // encoded set it, the later element in the item wins.
            elemento.setBodyText(value.toString(),config.pinned,false);
            if (config.priority==1)
            {
                elemento.setHtmlContent(value.toString());
            }
            m_descrizione = value.toString();
        }
        else if ( localName.equals("pubdate") )
        {
            String dataLetta = value.toString();
            // When notes is set, everything from the first '+' is cut and notes is appended. For
            // example, "X +0100" becomes "X " followed by notes.
            if ((config.notes != null) && (!config.notes.isEmpty())) {
                if (dataLetta.contains("+")) {
                    elemento.parseDate(dataLetta.substring(0, dataLetta.indexOf("+")) + config.notes);
                }
                else {
                    elemento.parseDate(dataLetta + config.notes);
                }
            } else {
                elemento.parseDate(dataLetta);
            }
        }
        else if ( localName.equals("guid") )
        {
            // The guid value is later used as the lookup key when RssService matches stored
            // articles.
            elemento.setAuthors(value.toString());
        }
        else if ( localName.equals("creator") )
        {
            elemento.setLocation(value.toString());
        }
        else if ( localName.equals("author") )
        {
            // creator and author both go to setLocation, so the later element wins.
            elemento.setLocation(value.toString());
        }
        else if (localName.equals("encoded"))
        {
            // With priority 2, encoded content is ignored and only a description can supply HTML.
            if(config.priority!=2)
            {
                elemento.setHtmlContent(value.toString());

            }
        }
        else if ( localName.equals("link") )
        {
            String t = value.toString();
            if (!t.startsWith("http")) {
                t = m_base + t;
            }
            elemento.setTitle(t,config.ownerName,config.ownerId);
        }
        else if ( localName.equals("category") )
        {
            // Only the first category of an item is kept.
            if(elemento.getSection().length()==0) {
                elemento.setSection(value.toString());
            }
        }
        else if ( localName.equals("item") )
        {
            // verifichiamo che l'articolo sia valido...
            if (elemento.getText().equals(m_ultimoLink)) {
                // The article is not cleared here; the next opening item tag replaces it.
                return;
            }
            // Items whose display title contains tagLine are dropped.
            if ((config.tagLine != null) && (!config.tagLine.isEmpty())) {
                if (elemento.getDisplayTitle().contains(config.tagLine)) {
                    return;
                }
            }
            if (elemento.getAuthors()==null)
            {
                // Without a guid, the display title serves as the lookup key.
                elemento.setAuthors(elemento.getDisplayTitle());
            }
            if((elemento.getDisplayTitle()!= null )&&(elemento.getDisplayTitle().length()==0))
            {
                // With an empty display title, the guid value takes its place.
                elemento.setTitle(elemento.getAuthors(),config.ownerName,config.ownerId);
            }

            // An image from the item's attributes takes precedence. Otherwise HTML content is
            // searched first, then the description.
            if (elemento.getImageUrl().equals("")) {
                String imgSrc = null;
                if (elemento.getHtmlContent().length() > 0) {
                    imgSrc = getSrcImmagine(elemento.getHtmlContent());
                }
                if (imgSrc == null) {
                    if (m_descrizione.length() > 0) {
                        imgSrc = getSrcImmagine(m_descrizione);
                    }
                }
                if (imgSrc != null) {
                    elemento.setImageUrl(imgSrc);
                }
            }
            this.listaElementi.add(elemento);
            m_ultimoLink = elemento.getText();
            elemento = new Article();
            m_descrizione = "";

            ++m_numeroElementi;
            // After the 20th accepted item the parse is aborted. RssService catches SAXException
            // and still returns the 20 collected items.
            if (m_numeroElementi >= 20) {
                throw new SAXException("raggiunto il numero massimo di articoli: 20");
            }
        }
    }

    @Override
    public void startElement( final String uri, final String localName, final String qName, final Attributes attributes )
    {
        value.setLength(0);

        if( localName.equalsIgnoreCase( "item" ) )
        {
            // From here on endElement processes elements.
            inElemento = true;
            // un articolo saltato non deve lasciare i suoi campi al seguente
            elemento = new Article();
            m_descrizione = "";
        }
        else if( localName.equalsIgnoreCase( "enclosure" ) )
        {
            // Enclosures typed as video or audio are skipped. Any other enclosure URL, including
            // one with no type, overwrites an image already set.
            final String urlImmagine = attributes.getValue("url");
            String tipoContenuto = attributes.getValue("type");

            if (tipoContenuto != null) {
                if ((tipoContenuto.contains("video")) ||
                    (tipoContenuto.contains("audio"))) {
                    return;
                }
            }
            if(urlImmagine!= null)
            {
                elemento.setImageUrl(urlImmagine);
            }
        }

        else if( qName.equalsIgnoreCase( "media:content" ) )
        {
            // Matched on qName, so only the "media" prefix counts. Only video is skipped here;
            // audio URLs are accepted.
            String tipoContenuto = attributes.getValue("type");

            if (tipoContenuto != null) {
                if (tipoContenuto.contains("video")) {
                    return;
                }
            }

            final String urlImmagine = attributes.getValue("url");
            if(urlImmagine!= null)
            {
                elemento.setImageUrl(urlImmagine);
            }
        }

        else if( localName.equalsIgnoreCase( "thumbnail" ) )
        {
            final String urlImmagine = attributes.getValue("url");

            if(urlImmagine!= null)
            {
                // A thumbnail never replaces an image already set, but a later enclosure or
                // media:content replaces a thumbnail.
                if (elemento.getImageUrl().isEmpty()) {
                    elemento.setImageUrl(urlImmagine);
                }
            }
        }
    }
}
