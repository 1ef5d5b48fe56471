/*
 * Extracts the current deal from one site's page using CSS selectors and element ids, and links to
 * it through getDealUrl.
 */
package localhost.gearwatch.scraper;

import org.jsoup.nodes.Document;

public class WMParser extends ODATScraper.Parser {

	public static final String url = "http://www.whiskeymilitia.com/";

	@Override
	public String getUrl() {
		return url;
	}

	@Override
	public ODATScraper.Product parse(Document doc) {
		ODATScraper.Product product = new ODATScraper.Product();

		product.deal_url = getDealUrl(url, "10269");
		product.name = doc.select("#item_information h1").text();
		product.original_price = doc.select("#pricing #regular_price").text();
		product.discount_price = doc.select("#pricing #price").text();
		// getElementById returns null for a missing id, so these three lines throw
		// NullPointerException when the page lacks those elements.
		product.image_url = doc.getElementById("item_image").select("img").attr("abs:src");
		product.time = doc.getElementById("time_remaining").text();
		product.quantity = doc.getElementById("total_remaining").text();

		return product;
	}
}
