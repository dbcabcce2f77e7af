/*
 * Writes a DocData model as PDF through iText and signs it when a certificate is configured or
 * already loaded. Signing first renders into a memory buffer. It then reopens the bytes with
 * PdfReader and stamps a certifying signature plus AES-128 encryption that permits printing. The
 * private key and certificate chain are loaded from a keystore once and kept in static fields
 * shared by every later call. renderPdf draws each page through BaseLayout, overlays invisible
 * link images and finally adds a bookmark tree.
 */
package com.app.doc;

import com.sollatec.swing.ChartMapArea;
import com.hg.util.HgException;
import com.hg.util.SysMgr;
import com.lowagie.text.Annotation;
import com.lowagie.text.Document;
import com.lowagie.text.Image;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfAction;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfDestination;
import com.lowagie.text.pdf.PdfOutline;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfSignatureAppearance;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.ArrayList;

import javax.imageio.ImageIO;

public class PdfExporter
{
	/**
	 * Once set, this stays for the life of the class, so later calls skip keystore loading and
	 * always take the signing path.
	 */
	private static PrivateKey privateKey = null;
	private static Certificate[] certificateChain = null;
	
	public static void writePdf(DocData documentModel, OutputStream outputStream) throws HgException
	{
		if(privateKey != null || SysMgr.getProperty("pdf.cert.store").length() > 0)
		{
		    //需要数字签名
			writeSignedPdf(documentModel, outputStream);
		}
		else
		{
			//写出脱密的PDF
			renderPdf(documentModel, outputStream);
		}
	}

	private static void writeSignedPdf(DocData documentModel, OutputStream outputStream) throws HgException
	{
		try
		{
			//生成PDF数字文档
			ByteArrayOutputStream middleOut = new ByteArrayOutputStream();
			// The stamper works on a finished document, so the unsigned PDF is rendered completely
			// into memory first.
			renderPdf(documentModel, middleOut);

			//对文档进行签名
			PdfReader pdfReader = new PdfReader(new ByteArrayInputStream(middleOut.toByteArray()));
			
			if(privateKey == null)
			{
				//初始化数字签名证书
				String certStore = SysMgr.getProperty("pdf.cert.store");
				String storePass = SysMgr.getProperty("pdf.cert.storePassword");
				
				String certAlias = SysMgr.getProperty("pdf.cert.key");
				String keyPass = SysMgr.getProperty("pdf.cert.keyPassword");

				// The keystore type comes from pdf.cert.storeType and falls back to JKS.
				KeyStore ks = KeyStore.getInstance(SysMgr.getProperty("pdf.cert.storeType", "JKS"));
				ks.load(new FileInputStream(SysMgr.getRealPath(certStore)), storePass.toCharArray());
				privateKey = (PrivateKey)ks.getKey(certAlias, keyPass.toCharArray());
				certificateChain = ks.getCertificateChain(certAlias);
			}

			// A version character of zero keeps the PDF version of the rendered source.
			PdfStamper stp = PdfStamper.createSignature(pdfReader, outputStream, (char)0);
			PdfSignatureAppearance sap = stp.getSignatureAppearance();
	        // Certifies the document so that no further changes are permitted after signing.
	        sap.setCertificationLevel(PdfSignatureAppearance.CERTIFIED_NO_CHANGES_ALLOWED);
	        sap.setCrypto(privateKey, certificateChain, null, PdfSignatureAppearance.WINCER_SIGNED);
	        sap.setReason("XDOC Digital Signature");
	        sap.setLocation("CN");
	        stp.getWriter().setCompressionLevel(5);

	        // A null user password lets readers open the file without a password, while the owner
	        // password restricts permissions to printing.
	        stp.setEncryption(null, com.hg.util.StringUtil.getPassword().getBytes(), PdfWriter.ALLOW_PRINTING, PdfWriter.ENCRYPTION_AES_128);

			stp.close();
		}
		catch(Exception e)
		{
			throw new HgException(e);
		}
	}

	private static void renderPdf(DocData documentModel, OutputStream outputStream) throws HgException
	{
		// The caller's scale is put back in the finally block, even when rendering fails.
		double oldScale = documentModel.scale;
		try
		{
			documentModel.scale = 0.75;
			BaseLayout baseStyle = new BaseLayout(documentModel);
			// The model's page style is replaced by the new layout and is not restored afterwards.
			documentModel.pageStyle = baseStyle;
			
			//pdf文档定义

			PageLayout ctx = documentModel.getPageContext();
			int pw = ctx.getPixelWidth();
			int ph = ctx.getPixelHeight();

			// The page size is the layout's pixel width and height, with zero margins on every
			// side.
			Document pdf = new Document(new Rectangle(0, 0, pw, ph), 0, 0, 0, 0);
			PdfWriter writer = PdfWriter.getInstance(pdf, outputStream);
			
			//pdf属性
			
			pdf.addAuthor(documentModel.getAttr("author"));
			pdf.addSubject(documentModel.getAttr("description"));
			pdf.addTitle(documentModel.getAttr("title"));
			pdf.addHeader("xid", documentModel.getResolver().getId());
			pdf.addCreator("XDOC 9.2.9");
			
			//写出所有的页
			
			pdf.open();
			PdfContentByte cb = writer.getDirectContent();

			// Cleared before printing, so the outline check after the page loop sees only entries
			// gathered during this render.
			documentModel.items.clear();

			byte[] nullImageData = null;
			
			if(documentModel.pageCount > 0)
			{
	    		for(int i=0; i < documentModel.pageCount; i++)
	    		{
	    			pdf.newPage();

	    			Graphics2D g2 = cb.createGraphicsShapes(pw, ph);
					// The per-page lists are reset so that link areas from the previous page are
					// not added again.
					baseStyle.linkAreas.clear();
					baseStyle.pageItems.clear();
					baseStyle.pageEntries.clear();

	    			baseStyle.print(g2, null, i);

	    			//超链区域
	    			
	    			for(int j=0;j<baseStyle.linkAreas.size();j++)
	    			{
	    				ChartMapArea ma = (ChartMapArea) baseStyle.linkAreas.get(j);
	    				java.awt.Rectangle rc = ma.shape.getBounds();
	    				
	    				// A single 1x1 transparent PNG is created lazily and reused as the carrier
	    				// for every link annotation in this render.
	    				if(nullImageData == null)
	    				{
	    					BufferedImage bi = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
	    					ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    					ImageIO.write(bi, "png", baos);
	    					nullImageData = baos.toByteArray();
	    				}
	    				
	    				//生成图像
	    				Image im = Image.getInstance(nullImageData);
	    				//写出超链
	    		        Annotation annotation = new Annotation(0, 0, rc.width, rc.height, ma.label);
	    		        im.setAnnotation(annotation);

	    		        // The image is stretched to the link bounds, and y is flipped because PDF
	    		        // measures from the bottom, for example ph 1000, y 100 and height 20 give
	    		        // 880.
	    		        cb.addImage(im, rc.width, 0, 0, rc.height, rc.x, ph - rc.y - rc.height);
	    			}

	    			g2.dispose();
	    		}
			}
			else
			{
    			//写出一个空白页
    			pdf.newPage();
				Graphics2D g = cb.createGraphicsShapes(pw, ph);
    			g.dispose();
			}
			
			//写出目录
			
			if(documentModel.items != null && documentModel.items.size() > 0)
			{
				ElementFactory.prepareOutlines(documentModel);

				PdfOutline root = cb.getRootOutline();
				addOutlines(root, documentModel.items, writer, ph);
			}

    		//关闭文档
    		
    		pdf.close();
		}
		catch(Exception e)
		{
			throw new HgException(e);
		}
		finally
		{
			documentModel.scale = oldScale;
		}
	}

	private static void addOutlines(PdfOutline parent, ArrayList children, PdfWriter writer, int ph)
	{
		for(int i=0;i<children.size();i++)
		{
			OutlineEntry hitm = (OutlineEntry)children.get(i);
			
			// Page indexes are zero-based in the entries but one-based in PDF, and y is flipped
			// the same way as the link areas. A zoom of 0 keeps the viewer's zoom.
			PdfAction action = PdfAction.gotoLocalPage(hitm.pageIndex+1, new PdfDestination(PdfDestination.XYZ, hitm.x, ph - hitm.y, 0), writer);
			PdfOutline item = new PdfOutline(parent, action, hitm.getLabel());
			if(hitm.children != null)
			{
				// Nested entries recurse, so each outline level mirrors the entry tree.
				addOutlines(item, hitm.children, writer, ph);
			}
		}
	}
}
