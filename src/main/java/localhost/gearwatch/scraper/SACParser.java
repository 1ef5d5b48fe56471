/*
 * Extracts the current deal from one site's page by CSS selectors, and links to it through
 * getDealUrl.
 */
package localhost.gearwatch.scraper;

import org.jsoup.nodes.Document;

public class SACParser extends ODATScraper.Parser {

	public static final String url = "http://www.steepandcheap.com/current-steal";

	@Override
	public String getUrl() {
		return url;
	}

	@Override
	public ODATScraper.Product parse(Document doc) {
		ODATScraper.Product product = new ODATScraper.Product();

		product.deal_url = getDealUrl(url, "10268");
		// A selector that matches nothing yields an empty string here rather than null, so a
		// missing element does not throw.
		product.name = doc.select("span.product-name").text();
		product.original_price = doc.select("span.original-price").text();
		product.discount_price = doc.select("span.product-price").text();
		product.image_url = doc.select("img.product-image").attr("abs:src");
		product.time = doc.select("timer").attr("countdown");
		product.quantity = doc.select("div.steal-qty").text();

		return product;
	}
}
