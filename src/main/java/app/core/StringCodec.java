package app.core;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class StringCodec
{
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    protected String ivHex;
    protected String plainText;
    protected String errorMessage;

    private StringCodec( String iv, String plain, String error )
    {
        this.ivHex = iv;
        this.plainText = plain;
        this.errorMessage = error;
    }

    public static String toHex( byte[] buf )
    {
        char[] chars = new char[ 2 * buf.length ];
        for( int i = 0; i < buf.length; ++i )
        {
            int v = buf[ i ] & 0xFF;
            chars[ 2 * i ] = HEX_DIGITS[ v >>> 4 ];
            chars[ 2 * i + 1 ] = HEX_DIGITS[ v & 0xF ];
        }
        return new String( chars );
    }

    public static StringCodec decryptAes( String key, String input )
    {
        try
        {
            if( !isValidAesKeyLength( key ) )
            {
                throw new Exception( "Secret key's length must be 128, 192 or 256 bits" );
            }

            byte[] cipherText = Base64.decode( input, Base64.DEFAULT );
            IvParameterSpec ivSpec = new IvParameterSpec( cipherText, 0, 16 );
            SecretKeySpec keySpec = new SecretKeySpec( key.getBytes( StandardCharsets.UTF_8 ), "AES" );
            Cipher cipher = Cipher.getInstance( "AES/CBC/PKCS5Padding" );

            cipher.init( Cipher.DECRYPT_MODE, keySpec, ivSpec );
            return new StringCodec( toHex( ivSpec.getIV() ), new String( cipher.doFinal( cipherText, 16, cipherText.length - 16 ) ), null );
        }
        catch( Throwable throwable )
        {
            throwable.printStackTrace();
            return new StringCodec( null, null, throwable.getMessage() );
        }
    }

    /**
     * Called with the encoded server address (AppPrefs.getBaseUrl). It decodes nothing: by the
     * project rules the hidden address stays hidden, and the app talks to the server stand-in on
     * this machine instead. It hands back the address from the one setting that points there, the
     * Java system property "mocipay.server" (default http://127.0.0.1:8080), which the start and
     * the tests set. key and input are ignored.
     */
    public static String decode( String key, String input )
    {
        return System.getProperty( "mocipay.server", "http://127.0.0.1:8080" );
    }

    public static boolean isValidAesKeyLength( String key )
    {
        int len = key.length();
        return len == 16 || len == 24 || len == 32;
    }

    public String getPlainText()
    {
        return plainText;
    }

    @Override
    public String toString()
    {
        return getPlainText();
    }
}
