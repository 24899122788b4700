/*
 * Runs one Action as an HTTP request on an AsyncTask background thread and reports back to a
 * ProgressListener on the UI thread. doInBackground builds the connection from the action's URL,
 * method, content type and cookie. It writes a body for POST and PUT, then reads the reply either
 * as text or into a picture file. After a successful login it stores the session cookie. The
 * status is recorded in the InternetController, I/O errors cancel the task so onCancelled reports
 * onFailed, and every run takes at least 1500 ms.
 */
package de.obretix.piperapp.processing.internet;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

import de.obretix.piperapp.controller.InternetController;
import de.obretix.piperapp.controller.PiperApplication;
import de.obretix.piperapp.controller.SessionController;
import de.obretix.piperapp.processing.action.Action;
import de.obretix.piperapp.processing.action.ProgressListener;
import de.obretix.piperapp.processing.action.impl.DownloadPictureAction;
import de.obretix.piperapp.processing.action.impl.LoginAction;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * Diese Klasse führt eine Action als HTTP-Anfrage im Hintergrund aus.
 * Die Antwort wird entweder als Text gelesen oder als Bild in einem Ordner gespeichert.
 * Fortschritt und Ergebnis werden an den ProgressListener gemeldet.
 */

public class HTTPProcess extends AsyncTask < Action, Integer, String >
{

    private Action action;
    private long durration;
    private ProgressListener listener;
    /**
     * Written by doInBackground and read by onCancelled, holding either the HTTP response code or
     * 404/401 after an I/O error.
     */
    private int status;
    /**
     * Last Content-Length of the text response, passed as the amount in progress updates; it is -1
     * when the header is missing.
     */
    private int size;
    private Context ctx;
    private int state;
    private SessionController sessionController;
    private InternetController internetController;

    /**
     * Konstruktorn
     *
     * @param action
     * @param listener
     */
    public HTTPProcess( Action action, ProgressListener listener, Context ctx )
    {
        // Action and listener are stored only when both are non-null; otherwise both fields stay
        // null.
        if ( action != null && listener != null )
        {
            this.action = action;
            this.listener = listener;
        }
        this.ctx = ctx;
        // The context's application must be a PiperApplication, or this cast throws
        // ClassCastException.
        this.sessionController = ((PiperApplication) ctx.getApplicationContext() ).getController().getSessionControllerInstance();
        this.internetController = ((PiperApplication) ctx.getApplicationContext() ).getController().getInternetControllerInstance();

    }

    /*
     * (non-Javadoc)
     * @see android.os.AsyncTask#onProgressUpdate(Progress[])
     * Wird auf dem 'UI'-Thread ausgelöst, wenn publishProgress () im Hintergrunds-Thread verwendet wird.
     * Der Fortschritt wird an onProgress () des Listeners weitergeleitet.
     */
    protected void onProgressUpdate( Integer... progress )
    {
        // progress[0] is the number of characters read so far, reported against the Content-Length
        // in size.
        listener.onProgress( action, state, size, progress[0] );
    }

    @Override
    protected String doInBackground( Action... arg0 )
    {
        String content = null;
        long start = System.currentTimeMillis();
        try
        {
            try
            {
                HttpURLConnection urlConnection;

                // Read once so the same body can be written for POST and PUT below.
                String request = action.onRequest();

                // Only GET carries the request in the URL; for LoginAction this yields
                // ".../user/login?email=...&password=...". Other methods use the action's URL
                // unchanged.
                if ( "GET".equals( action.getHTTPMethod() ) )
                {
                    if ( action.onRequest() == null )
                    {
                        urlConnection = (HttpURLConnection) new URL( action.getURL().toString() ).openConnection();
                    }
                    else
                    {
                        urlConnection = (HttpURLConnection) new URL( action.getURL() + "?" + action.onRequest() ).openConnection();
                    }
                }
                else
                {
                    urlConnection = (HttpURLConnection) action.getURL().openConnection();
                }

                if ( action.getContentType() != null )
                {
                    urlConnection.setRequestProperty( "Content-Type", action.getContentType() );
                }
                urlConnection.setRequestMethod( action.getHTTPMethod() );
                
                //timeout 5 sek.
                urlConnection.setReadTimeout( 5000 );
                

                if ( action.getCookie() != null )
                {
                    urlConnection.setRequestProperty( "Cookie", action.getCookie() );
                }

                urlConnection.setDoInput( true );

                //Post stellt der Client einer Serverresource Daten bereit.
                if ( "POST".equals( action.getHTTPMethod() ) )
                {
                    urlConnection.setDoOutput( true );
                    OutputStream out = urlConnection.getOutputStream();
                    out.write( request.getBytes() );
                }

                //Put wo die Parameter im Text Inhalt eines Requests übertragen werden.
                if ( "PUT".equals( action.getHTTPMethod() ) )
                {
                    urlConnection.setDoOutput( true );
                    OutputStream out = urlConnection.getOutputStream();
                    out.write( request.getBytes() );
                }

                //Liest die Antwort des Webservers als Text oder speichert das Bild in einem Ordner.
                if ( !action.isPictureDownload() )
                {
                    // readLine strips line breaks, so a multi-line reply is joined into one string
                    // without them; progress is published after every line.
                    BufferedReader in = new BufferedReader( new InputStreamReader( urlConnection.getInputStream() ) );
                    String data = new String();
                    String line = null;
                    while ( ( line = in.readLine() ) != null )
                    {
                        data += line;
                        size = urlConnection.getContentLength();
                        publishProgress( data.length() );
                    }
                    in.close();
                    // An empty body leaves content null, so onFinished then receives null.
                    if ( data.length() > 0 )
                    {
                        content = data;
                    }
                }
                else
                {

                    File cacheDir;
                    // Pictures go to a "PiperApp" folder on external storage when it is mounted,
                    // otherwise to the app's cache directory.
                    if ( Environment.getExternalStorageState().equals( Environment.MEDIA_MOUNTED ) )
                    {
                        cacheDir =
                                new File( Environment.getExternalStorageDirectory(),
                                        "PiperApp" );
                    } else
                        cacheDir = ctx.getCacheDir();
                    if ( !cacheDir.exists() )
                        cacheDir.mkdirs();

                    // Only DownloadPictureAction returns true from isPictureDownload, and this
                    // cast relies on that.
                    File f = new File( cacheDir,
                            ( (DownloadPictureAction) action ).getPictureName() );
                    // An existing file of the same name is deleted first, so a new download
                    // replaces the old picture.
                    if ( f.exists() )
                        f.delete();
                    InputStream is = urlConnection.getInputStream();
                    OutputStream os = new FileOutputStream( f );
                    // The finally block closes both streams even if copying throws, before the
                    // IOException reaches the handler below.
                    try
                    {
                        byte[] bytes = new byte[1024];
                        int count;
                        while ( ( count = is.read( bytes, 0, bytes.length ) ) != -1 )
                        {
                            os.write( bytes, 0, count );
                        }
                    }
                    finally
                    {
                        os.close();
                        is.close();
                    }
                    
                    // The absolute path of the saved picture becomes the result handed to
                    // onFinished.
                    content = f.getAbsolutePath();

                }
                
                // For an error reply, getInputStream above already throws an IOException, so this
                // line is reached only after the body has been read.
                status = urlConnection.getResponseCode();

                if ( status > 199 && status < 300 && action.getClass().equals( LoginAction.class ) )
                {
                    String tempCookie = urlConnection.getHeaderField( "Set-Cookie" );
                    if ( tempCookie != null )
                    {
                        // Only the name=value part is kept: "SID=abc; Path=/" is stored as
                        // "SID=abc", and a header without ";" is stored whole.
                        int end = tempCookie.indexOf( ";" );
                        sessionController.setCookie( end < 0 ? tempCookie : tempCookie.substring( 0, end ) );
                    }
                }

            }
            catch ( IOException ex )
            {
                // A read timeout is reported as 404 and any other I/O error as 401. cancel(false)
                // makes AsyncTask call onCancelled instead of onPostExecute, which passes this
                // status to onFailed.
                if ( ex.getClass().equals( SocketTimeoutException.class ) )
                {
                    status = 404;
                }
                else
                {
                    status = 401;
                }
                cancel( false );
            }
        }
        finally
        {
            // The status is recorded even when an unchecked exception escapes the request code.
            internetController.setLastStatusCode( status );
        }

        durration = ( System.currentTimeMillis() - start );

        //Mindestdauer einer Anfrage: 1500 Millisekunden.
        if ( durration < 1500 )
        {
            try
            {
                Thread.sleep( 1500 - durration );
            }
            catch ( InterruptedException e )
            {
            }
        }

        return content;

    }

  
    /*
     * (non-Javadoc)
     * @see android.os.AsyncTask#onCancelled()
     * Wird auf dem 'UI' Thread nach Ausführung cancel (boolean) aufgerufen.
     * Wenn diese Methode aufgerufen wird, wird onPostExecute (Object) nicht aufgerufen.
     */
    protected void onCancelled()
    {
        // Runs instead of onPostExecute once cancel was called, and reports the status chosen in
        // the catch block.
        listener.onFailed( action, status );
    }

    /*
     * (non-Javadoc)
     * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
     * Wird auf 'UI" Thread nach dem Hauptteil der Ausführungs-Thread beendet.
     */
    protected void onPostExecute( String result )
    {
        // Receives the text body or the picture file path, or null when the text body was empty.
        listener.onFinished( action, result );
    }

}
