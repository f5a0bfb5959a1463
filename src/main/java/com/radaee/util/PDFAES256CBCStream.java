/*
 * Gives a PDF reader random, read-only access to a file encrypted with AES-CBC and PKCS7 padding,
 * decrypting 16-byte blocks on demand. The file is read as a leading IV block followed by
 * ciphertext blocks. open sizes the plaintext by decrypting the last block. read maps a byte range
 * onto data blocks and copies out the requested bytes, while seek and tell move a clamped
 * plaintext position. decryptBlock keeps the cipher and file pointer between calls so consecutive
 * blocks cost one read each, and sets both up again from the preceding ciphertext on any jump.
 * open must be called before read, get_size or close.
 */
package com.radaee.util;

import android.util.Log;

import com.radaee.pdf.Document;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.spongycastle.crypto.DataLengthException;
import org.spongycastle.crypto.InvalidCipherTextException;
import org.spongycastle.jce.provider.BouncyCastleProvider;

public class PDFAES256CBCStream implements Document.PDFStream {

    /**
     * AES block size in bytes, also the IV length and the unit of every file offset.
     */
    private final static int BLOCK_SIZE = 16;

    private RandomAccessFile _raf;

    private SecretKeySpec _secretKey;

    private Cipher _cipher;

    /**
     * Whole 16-byte blocks in the file, the IV block included; data blocks run from 0 to
     * _totalBlocks - 2.
     */
    private int _totalBlocks;

    private int _currentPos;

    private int _decryptedSize;

    private byte[] _currentIV;

    /**
     * Internal index (decryptBlock's argument plus one) of the last block decrypted in full; -1
     * makes the first call set up the cipher.
     */
    private int _lastBlockRead = -1;

    static {
        // Registers the spongycastle provider at top priority once per class load, so
        // Cipher.getInstance with PKCS7Padding is served by it.
        Security.insertProviderAt(new BouncyCastleProvider(), 1);
    }

    public PDFAES256CBCStream() {
        _currentIV = new byte[BLOCK_SIZE];
    }

    public boolean open(String filepath, byte[] secretKeyBytes) {

        boolean success = false;

        File f = new File(filepath);

        try {

            int totalSize = (int) f.length();

            _currentPos = 0;

            _raf = new RandomAccessFile(f, "r");

            _secretKey = new SecretKeySpec(secretKeyBytes, "AES");

            // For a 4096-byte file this gives 256 blocks: the IV block plus 255 data blocks.
            _totalBlocks = (int) Math.ceil(totalSize / BLOCK_SIZE);

            try {

                // The last data block goes through doFinal, which strips padding, so b holds only
                // its real bytes and its length fixes the plaintext size.
                byte[] b = decryptBlock(_totalBlocks - 2);

                if (b != null) {

                    int blockSize = b.length;

                    if (blockSize > 0) {
                        // For 4096 bytes and a 10-byte b: restoredBlockSize is 6 and the size is
                        // 4096 - 16 - 6 = 4074, which is 254 full blocks plus 10.
                        int restoredBlockSize = BLOCK_SIZE - blockSize;
                        _decryptedSize = totalSize - BLOCK_SIZE - restoredBlockSize;
                    } else {
                        // The last block was all padding.
                        _decryptedSize = totalSize - BLOCK_SIZE - BLOCK_SIZE;
                    }

                } else {
                    // A null b means a needed read came up short; only the IV block is then
                    // subtracted.
                    _decryptedSize = totalSize - BLOCK_SIZE;
                }

                // Set whenever no exception was thrown, including when b was null; any caught
                // exception leaves open returning false.
                success = true;

            } catch (InvalidKeyException e) {
                e.printStackTrace();
            } catch (org.spongycastle.crypto.DataLengthException e) {
                e.printStackTrace();
            } catch (InvalidAlgorithmParameterException e) {
                e.printStackTrace();
            } catch (IllegalBlockSizeException e) {
                e.printStackTrace();
            } catch (BadPaddingException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (NoSuchPaddingException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (InvalidCipherTextException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        return success;
    }

    public void close() {

        try {
            _raf.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // close the opened stream.
    }

    public boolean writeable() {
        return false;
        // specify if the stream is writeable(can be modified).
    }

    public int get_size() {
        return _decryptedSize;
        // get the stream size.
    }

    /**
     * Returns the bytes copied, 0 when already at the end, or -1 if decryption or file access
     * fails, leaving the position unchanged.
     */
    public int read(byte[] buff) {
        // read datas to the buff(buff has been initialized with dest buff
        // length).
        int result = 0;
        int endPos = _currentPos + buff.length - 1;

        // verifica se não foi requisitado acima do que existe
        if (endPos >= _decryptedSize) {
            endPos = _decryptedSize - 1;
        }

        // só lê se a posição final não estiver antes da posição atual
        if (endPos >= _currentPos) {
            // With _currentPos 4070 and a 100-byte buff on a 4074-byte stream, endPos is clamped
            // to 4073, so both blocks are 254 and result is 4.
            int startBlock = (int) Math.floor(_currentPos / BLOCK_SIZE);
            int endBlock = (int) Math.floor(endPos / BLOCK_SIZE);
            int totalBlocks = endBlock - startBlock + 1;
            byte[] buffer = new byte[(totalBlocks + 1) * BLOCK_SIZE];
            result = (endPos - _currentPos + 1);
            // read the datas from the stream.
            int j = 0; // destination buffer offset
            try {
                for (int i = startBlock; i <= endBlock; i++) {
                    byte[] b = decryptBlock(i);
                    if (b != null) {
                        System.arraycopy(b, 0, buffer, j, b.length);
                        j = j + b.length;
                    }
                }

                // In that example the offset is 4070 % 16 = 6, so buffer bytes 6 to 9 are copied.
                int startOffset = _currentPos % BLOCK_SIZE;

                for (int i = 0; i < result; i++) {
                    buff[i] = buffer[startOffset + i];
                }

            } catch (InvalidKeyException e) {
                e.printStackTrace();
                return -1;
            } catch (org.spongycastle.crypto.DataLengthException e) {
                e.printStackTrace();
                return -1;
            } catch (InvalidAlgorithmParameterException e) {
                e.printStackTrace();
                return -1;
            } catch (IllegalBlockSizeException e) {
                e.printStackTrace();
                return -1;
            } catch (BadPaddingException e) {
                e.printStackTrace();
                return -1;
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                return -1;
            } catch (NoSuchPaddingException e) {
                e.printStackTrace();
                return -1;
            } catch (IllegalStateException e) {
                e.printStackTrace();
                return -1;
            } catch (InvalidCipherTextException e) {
                e.printStackTrace();
                return -1;
            } catch (IOException e) {
                e.printStackTrace();
                return -1;
            }

            // Advances by exactly the bytes copied; reading to the end leaves the position at
            // _decryptedSize.
            seek(_currentPos + result);
        }

        return result;
    }

    public int write(byte[] buff) {
        // the stream is read-only, nothing is written.
        return 0;
    }

    public void seek(int pos) {

        Log.i("SEEK", "" + pos);

        // The position is always kept within 0.._decryptedSize, so reading up to the end
        // leaves it just past the last byte.
        if (pos < 0) {
            pos = 0;
        }

        if (pos > _decryptedSize) {
            pos = _decryptedSize;
        }

        if (pos != _currentPos) {
            _currentPos = pos;
        }

    }

    public int tell() {
        return _currentPos;
        // return current read/write position.
    }

    /**
     * Returns the plaintext of data block `block`, stored at file offset (block + 1) * 16, or null
     * if a needed 16-byte read comes up short. A padding cipher holds back the newest block given
     * to update, so the target block must be fed first and its plaintext comes back when the
     * following block is fed. For block 3: IV read at 48, priming at 64, the read at 80 returns
     * bytes 64 to 79 decrypted. On sequential calls the previous call already fed the target, so
     * one read suffices.
     */
    private byte[] decryptBlock(int block) throws IOException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, NoSuchAlgorithmException, NoSuchPaddingException, org.spongycastle.crypto.DataLengthException, IllegalStateException, InvalidCipherTextException {

        byte[] b = null;

        int _block = block + 1;

        // This branch is for a non-sequential access and for the last block, whose priming starts
        // one block earlier. Any other seek on _raf breaks the continuation assumed when it is skipped.
        if (_lastBlockRead < 0 || _lastBlockRead != _block - 1 || _block == _totalBlocks - 1) {

            // _block is 0 only for block -1, reached from open on a one-block file; the cipher is
            // then set up with no priming.
            if (_block > 0) {

                // For the last block the target must be the block read in the main step so doFinal
                // can strip its padding; priming therefore feeds the block before it. On a
                // 4096-byte file, block 254 takes its IV at 4048, primes at 4064 and reads 4080.
                boolean ivSet = _block == _totalBlocks - 1 ? resetIVForBlock(_block - 2) : resetIVForBlock(_block - 1);

                if (ivSet) {

                    if (_block == _totalBlocks - 1) {
                        _raf.seek(offsetForBlock(_block - 2));
                    } else {
                        _raf.seek(offsetForBlock(_block - 1));
                    }

                    byte[] block_bytes = new byte[BLOCK_SIZE];

                    int readCount = _raf.read(block_bytes);

                    // A short read returns null without touching _lastBlockRead, so the next call
                    // sets up again.
                    if (readCount == BLOCK_SIZE) {
                        _cipher.update(block_bytes, 0, readCount);
                    } else {
                        return b;
                    }

                } else {
                    return b;
                }


            } else {

                resetIVForBlock(_block);

                _raf.seek(offsetForBlock(_block));

            }

        }

        byte[] block_bytes = new byte[BLOCK_SIZE];

        int readCount = _raf.read(block_bytes);

        if (readCount == BLOCK_SIZE) {

            b = _cipher.update(block_bytes, 0, readCount);

            // update returned the previous block here, so it is replaced by doFinal's output.
            // _lastBlockRead then equals _totalBlocks - 1, which no later valid call counts as its
            // predecessor, so the next call sets up the cipher afresh.
            if (_block == _totalBlocks - 1) {
                b = _cipher.doFinal();
            }

            _lastBlockRead = _block;

        }

        return b;
    }

    /**
     * Reads the 16 bytes at block * 16 as the IV and builds a new decrypting cipher from it; on a
     * short read it returns false and keeps the old _cipher.
     */
    private boolean resetIVForBlock(int block) throws IOException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException {

        boolean success;

        _raf.seek(offsetForIVForBlock(block));

        int read = _raf.read(_currentIV);

        if (read != BLOCK_SIZE) {
            success = false;
        } else {

            IvParameterSpec ivSpecNew = new IvParameterSpec(_currentIV);

            _cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");

            _cipher.init(Cipher.DECRYPT_MODE, _secretKey, ivSpecNew);

            success = true;

        }

        return success;
    }

    /**
     * The 16 bytes just before offsetForBlock(block), which CBC uses as that block's IV; for block
     * 0 this is the file's leading IV.
     */
    private long offsetForIVForBlock(int block) {
        return (block) * BLOCK_SIZE;
    }

    /**
     * Skips the leading IV block, so block 0 starts at byte 16.
     */
    private long offsetForBlock(int block) {
        return (block + 1) * BLOCK_SIZE;
    }

}
