/*
 * Fetches a deal page and turns it into one Product through a site-specific Parser. The
 * constructor downloads the page from the parser's URL with jsoup, hands the document to parse,
 * then normalizes both prices with formatPrice so that getDiscount can parse them as numbers. The
 * getters just read the resulting Product.
 */
package localhost.gearwatch.scraper;

import java.io.IOException;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class ODATScraper {

	public static class Product {
		public String name;               // Product Name
		public String original_price;     // Original/List/MSRP
		public String discount_price;     // ODAT Price
		public String image_url;          // URL to product image
		public String time;               // Time remaining
		public String quantity;           // Quantity remaining
		public String deal_url;
	}

	public abstract static class Parser {
		public abstract String getUrl();

		public abstract ODATScraper.Product parse(Document doc);

		/**
		 * Builds a redirect URL carrying the given id and the URL-encoded site address; if
		 * encoding throws, the plain site address is returned instead.
		 */
		public static String getDealUrl(String site, String id) {
			String url;
			try {
				url = "http://www.avantlink.com/click.php?tt=cl&mi=" + id + "&pw=YOUR_PUBLISHER_ID&url="
						+ URLEncoder.encode(site, "UTF-8");
			} catch (Exception e) {
				url = site;
			}
			return url;
		}

		/**
		 * Returns capture group 1 from the first element of the given tag whose inner HTML matches
		 * the pattern, or null if none does, so the pattern needs at least one group.
		 */
		public static String extractFromElement(Document doc, String tag, Pattern p) {
			String value = null;

			for (Element e : doc.select(tag)) {
				Matcher m = p.matcher(e.html());
				if (m.find()) {
					value = m.group(1);
					break;
				}
			}

			return value;
		}
	}

	private String url;
	private Product product;

	/**
	 * Keeps the first number and its decimal part, e.g. "$129.95 USD" gives "129.95", "$1,299.95"
	 * gives "1299.95" and "$80" gives "80.00". Text with no digits gives "0.00".
	 */
	private static String formatPrice(String text) {
		String dollars = "0";
		String cents = null;

		Matcher m = Pattern.compile("(\\d[\\d,]*)(\\.\\d+)?").matcher(text);
		// Only the first match counts, so "$10 - $20" gives "10.00".
		if (m.find()) {
			dollars = m.group(1).replace(",", "");
			cents = m.group(2);
		}
		if (cents == null) cents = ".00";

		return dollars + cents;
	}

	protected static void print(String fmt, Object... args) {
		System.out.println(String.format(fmt, args));
	}

	public ODATScraper(Parser parser) throws IOException {

		url = parser.getUrl();
		Document doc = Jsoup.connect(url).userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6").get();
		// Parsers may throw NullPointerException when an expected element is missing, and
		// formatPrice throws it for a null price; either one leaves this constructor.
		product = parser.parse(doc);

		product.original_price = formatPrice(product.original_price);
		product.discount_price = formatPrice(product.discount_price);
	}

	public String getName() {
		return product.name;
	}

	public String getOriginalPrice() {
		return product.original_price;
	}

	public String getPrice() {
		return product.discount_price;
	}

	public String getImageUrl() {
		return product.image_url;
	}

	public String getTimeout() {
		return product.time;
	}

	public String getQuantity() {
		return product.quantity;
	}

	public String getDealUrl() {
		return product.deal_url;
	}

	public String getDiscount() {
		// Rounds to a whole percent, e.g. price "30.00" and original "120.00" give 100 - 25 =
		// "75".
		DecimalFormat df = new DecimalFormat("#");
		df.setRoundingMode(RoundingMode.HALF_UP);
		return df.format(100.0f - (Float.parseFloat(getPrice()) / Float.parseFloat(getOriginalPrice())) * 100.0f);
	}

	public void print() {
		print("============= %s =============", url);
		print("Product: %s", getName());
		print("Original Price: %s", getOriginalPrice());
		print("Discount Price: %s (%s)", getPrice(), getDiscount());
		print("Image location: %s", getImageUrl());
		print("Time left: %s seconds", getTimeout());
		print("Quantity Remaining: %s", getQuantity());
	}
}
