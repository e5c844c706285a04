/*
 * A console check that lists files in assets/additional whose names end with "card", parses each
 * with CardUtil.parseCards, and prints per-file and total card counts.
 */
package ru.evvalin.archmage.model.test;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;

import ru.evvalin.archmage.model.Card;
import ru.evvalin.archmage.model.helper.CardUtil;
import ru.evvalin.archmage.model.helper.IOUtils;

public class ReadCardTest {
	
	public static void main(String[] args) throws IOException {
		ReadCardTest test = new ReadCardTest();
		test.readCardFile();
	}
	
	private void readCardFile() throws IOException {
		File[] cardFiles = IOUtils.fileList("assets/additional", new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.endsWith("card");
			}
		});
		
		ArrayList<Card> allCards = new ArrayList<Card>();
		
		// fileList returns null when the folder is not a directory, so this test makes the loop
		// run zero times and the total printed is 0.
		for(int i = 0; cardFiles != null && i < cardFiles.length; i++) {
			File file = cardFiles[i];
			ArrayList<Card> cards = CardUtil.parseCards(IOUtils.readFile(file));
			System.out.println("read file " + file.getAbsolutePath() );
			System.out.println("cards count " + cards.size());
			System.out.println("cards\r\n " + cards);
			allCards.addAll(cards);
		}
		
		System.out.println("total card readed: " + allCards.size());
		
	}
}
