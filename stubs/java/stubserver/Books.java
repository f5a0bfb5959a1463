/*
 * Stands in for the app's backend server (file side): makes the books (small PDFs with real text
 * and the link annotations the reader handles), encrypts them the way
 * com.radaee.util.PDFAES256CBCStream reads them with the key PDFReaderAct.open / InstallManager
 * derive, packs them in the zip Decompress unpacks, and draws the placeholder images and the
 * short video file the replies point at.
 */
package stubserver;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDBorderStyleDictionary;
import org.spongycastle.crypto.digests.SHA256Digest;
import org.spongycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.spongycastle.crypto.params.KeyParameter;

public class Books {

	/** Pages of every book: 1-3 text, 4-5 comments (indexcom), 6 questions (indexques). */
	static final int PAGES = 6;
	static final int FIRST_COMMENT_INDEX = 3;
	static final int FIRST_QUESTION_INDEX = 5;

	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * The book key exactly as the app derives it: PBKDF2-HMAC-SHA256 over
	 * token+cpf+product+book+device, salted with the token, 5000 rounds, 32 bytes.
	 */
	static byte[] key(String token, String cpf, String product, String book, String device) {
		String password = token + cpf + product + book + device;
		PKCS5S2ParametersGenerator generator = new PKCS5S2ParametersGenerator(new SHA256Digest());
		generator.init(password.getBytes(StandardCharsets.UTF_8), token.getBytes(StandardCharsets.UTF_8), 5000);
		KeyParameter key = (KeyParameter) generator.generateDerivedMacParameters(8 * 32);
		return key.getKey();
	}

	/** A 16-byte IV, then the AES-256-CBC (PKCS7) ciphertext. */
	public static byte[] encrypt(byte[] plain, byte[] key) throws GeneralSecurityException {
		byte[] iv = new byte[16];
		RANDOM.nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		byte[] body = cipher.doFinal(plain);
		byte[] out = new byte[16 + body.length];
		System.arraycopy(iv, 0, out, 0, 16);
		System.arraycopy(body, 0, out, 16, body.length);
		return out;
	}

	/** The zip Decompress expects: one root entry "data". */
	static byte[] zip(byte[] data) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		zip.putNextEntry(new ZipEntry("data"));
		zip.write(data);
		zip.closeEntry();
		zip.close();
		return bytes.toByteArray();
	}

	/**
	 * A book of PAGES pages. The links carry the reader's URI forms; the gallery, video and vote
	 * values are the seed's ids.
	 */
	static byte[] pdf(String bookId, String title, String[] temas, String gallery, String videoMiolo,
			String videoQuestao) throws IOException {
		PDDocument doc = new PDDocument();
		try {
			for (int i = 1; i <= PAGES; i++) {
				PDPage page = new PDPage(PDRectangle.A4);
				doc.addPage(page);
				PDPageContentStream cs = new PDPageContentStream(doc, page);
				text(cs, PDType1Font.HELVETICA_BOLD, 16, 50, 790, title);
				text(cs, PDType1Font.HELVETICA, 10, 50, 770, "Apostila " + bookId + " - pagina " + i + " de " + PAGES);
				float y = 730;
				String heading;
				if (i <= FIRST_COMMENT_INDEX) {
					String tema = temas.length > 0 ? temas[(i - 1) % temas.length] : title;
					heading = "Capitulo " + i + ": " + tema;
				} else if (i <= FIRST_QUESTION_INDEX) {
					heading = "Comentarios " + (i - FIRST_COMMENT_INDEX);
				} else {
					heading = "Questoes";
				}
				text(cs, PDType1Font.HELVETICA_BOLD, 13, 50, y, heading);
				y -= 24;
				for (String line : new String[] {
						"Este texto de estudo trata de " + heading.toLowerCase() + ".",
						"Leia com atencao os pontos principais e faca suas anotacoes.",
						"Diagnostico, tratamento e prognostico sao discutidos a seguir.",
						"Revise as questoes ao final e compare com os comentarios." }) {
					text(cs, PDType1Font.HELVETICA, 11, 50, y, line);
					y -= 16;
				}
				y -= 10;
				String[][] links;
				if (i == 1) {
					links = new String[][] {
						{ "#page=3", "Ir para a pagina 3" },
						{ "#pagecom=1", "Ver comentario 1" },
						{ "#pageques=1", "Ver questao 1" },
						{ "#galeria=" + gallery, "Abrir galeria de imagens" },
						{ "#videomiolo=" + videoMiolo, "Assistir ao video da aula" },
						{ "#videoquestao=" + videoQuestao, "Assistir ao video da questao" },
						{ "#gab=Resposta correta: letra B", "Ver gabarito" },
						{ "#text=Nota do autor: revise este capitulo antes da prova", "Ler nota do autor" },
						{ "#aval=" + bookId, "Avaliar a aula" } };
				} else if (i == FIRST_COMMENT_INDEX + 1) {
					links = new String[][] { { "#indexcom=" + FIRST_COMMENT_INDEX, "Inicio dos comentarios" },
						{ "#page=1", "Voltar ao inicio" } };
				} else if (i == FIRST_QUESTION_INDEX + 1) {
					links = new String[][] { { "#indexques=" + FIRST_QUESTION_INDEX, "Inicio das questoes" },
						{ "#pagecom=2", "Ver comentario 2" }, { "#gab=Resposta correta: letra D", "Ver gabarito" } };
				} else {
					links = new String[][] { { "#page=1", "Voltar ao inicio" } };
				}
				for (String[] link : links) {
					text(cs, PDType1Font.HELVETICA_OBLIQUE, 11, 60, y, "> " + link[1]);
					PDAnnotationLink annot = new PDAnnotationLink();
					annot.setRectangle(new PDRectangle(55, y - 4, 300, 16));
					PDBorderStyleDictionary border = new PDBorderStyleDictionary();
					border.setWidth(0);
					annot.setBorderStyle(border);
					PDActionURI action = new PDActionURI();
					action.setURI(link[0]);
					annot.setAction(action);
					page.getAnnotations().add(annot);
					y -= 22;
				}
				cs.close();
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			doc.save(out);
			return out.toByteArray();
		} finally {
			doc.close();
		}
	}

	private static void text(PDPageContentStream cs, PDFont font, float size, float x, float y, String s)
			throws IOException {
		cs.beginText();
		cs.setFont(font, size);
		cs.newLineAtOffset(x, y);
		cs.showText(s);
		cs.endText();
	}

	/** A plain placeholder PNG with a few lines of text. */
	static byte[] png(int width, int height, Color background, String... lines) throws IOException {
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setColor(background);
		g.fillRect(0, 0, width, height);
		g.setColor(Color.WHITE);
		g.drawRect(4, 4, width - 9, height - 9);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(10, width / 14)));
		int y = height / 3;
		for (String line : lines) {
			g.drawString(line, 12, y);
			y += g.getFontMetrics().getHeight();
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	/** A short MP4 (ftyp + moov with a one-second movie header, no tracks). */
	static byte[] mp4() throws IOException {
		ByteArrayOutputStream mvhd = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(mvhd);
		d.writeInt(0); // version, flags
		d.writeInt(0); // creation
		d.writeInt(0); // modification
		d.writeInt(1000); // timescale
		d.writeInt(1000); // duration: 1 s
		d.writeInt(0x00010000); // rate 1.0
		d.writeShort(0x0100); // volume 1.0
		d.write(new byte[10]);
		int[] matrix = { 0x00010000, 0, 0, 0, 0x00010000, 0, 0, 0, 0x40000000 };
		for (int m : matrix) {
			d.writeInt(m);
		}
		d.write(new byte[24]);
		d.writeInt(1); // next track id
		ByteArrayOutputStream ftyp = new ByteArrayOutputStream();
		DataOutputStream f = new DataOutputStream(ftyp);
		f.writeBytes("isom");
		f.writeInt(0x200);
		f.writeBytes("isomiso2mp41");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		box(out, "ftyp", ftyp.toByteArray());
		ByteArrayOutputStream moov = new ByteArrayOutputStream();
		box(moov, "mvhd", mvhd.toByteArray());
		box(out, "moov", moov.toByteArray());
		return out.toByteArray();
	}

	private static void box(ByteArrayOutputStream out, String type, byte[] payload) throws IOException {
		DataOutputStream d = new DataOutputStream(out);
		d.writeInt(8 + payload.length);
		d.writeBytes(type);
		d.write(payload);
	}
}
