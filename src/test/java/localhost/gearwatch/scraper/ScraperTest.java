/*
 * Runs each site's parser through ODATScraper against the copied pages, served by DealSites inside
 * the try block. No Android runner is needed. The first test checks the fields each parser reads
 * and the line print writes to standard output. The second checks how prices are read and how the
 * discount is derived.
 */
package localhost.gearwatch.scraper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import dealsites.DealSites;
import localhost.gearwatch.Host;

public class ScraperTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void eachParserReadsItsSitePage() throws Exception {
		try (DealSites sites = new DealSites(Host.sites(tmp.getRoot().toPath()))) {
			ODATScraper sac = new ODATScraper(new SACParser());
			assertEquals("Red Down Jacket", sac.getName());
			assertEquals("http://www.steepandcheap.com/img/jacket.png", sac.getImageUrl());
			assertEquals("600", sac.getTimeout());
			// The deal link carries the page's address URL-encoded in a url parameter.
			assertTrue(sac.getDealUrl().endsWith("url=http%3A%2F%2Fwww.steepandcheap.com%2Fcurrent-steal"));

			ODATScraper wm = new ODATScraper(new WMParser());
			assertEquals("Steel Camp Stove", wm.getName());
			assertEquals("1500", wm.getTimeout());
			assertEquals("7", wm.getQuantity());

			ODATScraper cl = new ODATScraper(new CLParser());
			assertEquals("Trail Runner Shoe", cl.getName());
			assertEquals("http://www.chainlove.com/img/shoe.png", cl.getImageUrl());
			assertEquals("3600", cl.getTimeout());
			assertEquals("5", cl.getQuantity());
			assertEquals("http://www.chainlove.com/", cl.getDealUrl());

			PrintStream out = System.out;
			ByteArrayOutputStream printed = new ByteArrayOutputStream();
			// Captures what print writes, restoring System.out in finally even if print throws.
			System.setOut(new PrintStream(printed, true));
			try {
				cl.print();
			} finally {
				System.setOut(out);
			}
			assertTrue(printed.toString(), printed.toString().contains("Discount Price: 71.47 (45)"));
		}
	}

	@Test
	public void pricesAreNormalisedAndTheDiscountRounded() throws Exception {
		Path root = Host.sites(tmp.getRoot().toPath());
		// SAC's price becomes text with no number, which getPrice reads as 0.00.
		Host.edit(root, "www.steepandcheap.com/current-steal", "$59.95", "Sold out");
		try (DealSites sites = new DealSites(root)) {
			ODATScraper wm = new ODATScraper(new WMParser());
			assertEquals("80.00", wm.getOriginalPrice());
			assertEquals("26.55", wm.getPrice());
			// 26.55 of 80.00 saves 66.81%: rounded, not cut
			assertEquals("67", wm.getDiscount());

			ODATScraper cl = new ODATScraper(new CLParser());
			assertEquals("129.95", cl.getOriginalPrice());
			// 71.47 of 129.95 is 55%, so 45% is saved.
			assertEquals("45", cl.getDiscount());

			ODATScraper sac = new ODATScraper(new SACParser());
			assertEquals("200.00", sac.getOriginalPrice());
			assertEquals("0.00", sac.getPrice());
		}
	}
}
