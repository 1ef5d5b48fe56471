/*
 * Extracts the current deal from one site's parsed page, reading most fields by element id and the
 * timer and quantity numbers from inline script text.
 */
package localhost.gearwatch.scraper;

import java.util.regex.Pattern;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class CLParser extends ODATScraper.Parser {

	public static final String url = "http://www.chainlove.com/";

	@Override
	public String getUrl() {
		return url;
	}

	@Override
	public ODATScraper.Product parse(Document doc) {
		ODATScraper.Product product = new ODATScraper.Product();

		product.deal_url = url;
		product.name = doc.getElementById("item_title").text();
		Element with_off = doc.getElementById("percent_off");
		// Takes everything after the third space of the element's text, e.g. "a b c d e" gives "d
		// e"; formatPrice later keeps only the first number in it.
		product.original_price = with_off.text().split(" ", 4)[3];
		product.discount_price = doc.getElementById("price").text();
		product.image_url = doc.getElementById("item_image").select("img").attr("abs:src");
		product.time = extractFromElement(doc, "script", Pattern.compile("setupTimerBar\\((\\d+),"));
		product.quantity = extractFromElement(doc, "script", Pattern.compile("qty_bar\\.set_data\\((\\d+),"));

		return product;
	}
}
