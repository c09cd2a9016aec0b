/*
 * Activity that lists the current user's chats, newest first, and opens a conversation when a row
 * is tapped. Each time the activity starts, queryChats fetches chat records whose id field
 * contains the current user's objectId and then attaches an adapter, defined inside the query
 * callback, that reads rows from the shared chatsArray field. Each cell fetches both user pointers
 * one after the other in the background. It then fills in the other party's avatar and name, the
 * chat's age and the decrypted last message. A tap fetches the same two users, refuses to open the
 * chat if the other party has blocked the current user, and otherwise starts Inbox with that
 * user's id. The progress dialog is built in onCreate, which Android runs before onStart starts
 * the query.
 */
package com.galvora.tech.getlanapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.List;

/**
 * State shared by the query callback, the adapter and the click listener: the progress dialog and
 * the result of the latest successful query.
 */
public class Chats extends AppCompatActivity {
    /**
     * Built once in onCreate and reused by every query; it is shown when a query starts and
     * dismissed in both the success and the error branch.
     */
    ProgressDialog pd;
    /**
     * Replaced on each successful query; getCount, getItem, getView and onItemClick all index into
     * it by position, so it must be assigned before the adapter is attached.
     */
    List<ParseObject> chatsArray;

    /**
     * onStart runs every time the activity becomes visible, so coming back from Inbox queries
     * again and shows the new order and last messages.
     */
    @Override
    protected void onStart() {
        super.onStart();

        //query chats
        this.queryChats();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chats);

        // Force Portrait Mode
        super. setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        //ocultar la barra de acción
        getSupportActionBar().hide();

        // Only the title, icon and indeterminate flag are set here; queryChats sets the message
        // each time it runs.
        pd = new ProgressDialog(this);
        pd.setTitle(R.string.app_name);
        pd.setIndeterminate(false);
        pd.setIcon(R.drawable.logo);

        //botón atrás
        final Button backBttn = (Button)findViewById(R.id.chBackButt);
        // Leaves the screen by finishing the activity; no state is saved.
        backBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //cerrar esta actividad
                Chats.this.finish();
            }
        });
    }


    /**
     * Shows the dialog, queries in the background, then either builds the list or shows the error;
     * nothing after findInBackground waits for the result.
     */
    void queryChats() {

        //mostrar dialogo progreso
        pd.setMessage("Espera...");
        // Shown before the request so the user cannot act on the list while it loads.
        pd.show();
        ParseQuery query = ParseQuery.getQuery(Configs.CHATS_CLASS_NAME);
        query.include(Configs.USER_CLASS_NAME);
        // le decimos que traiga todos los mensajes del usuario
        query.whereContains(Configs.CHATS_ID, ParseUser.getCurrentUser().getObjectId());
        //ordenar mensajes por fecha
        query.orderByDescending(Configs.CHATS_UPDATEDAT);
        // The callback handles both outcomes; on error it shows the message and leaves any list
        // from an earlier query as it was.
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    // Stored before the adapter is created, because the adapter reads the field
                    // rather than a list of its own.
                    chatsArray = objects;
                    //ocultar dialogo progreso
                    pd.dismiss();

                    //si no hay mensajes
                    if (chatsArray.size() == 0) {
                        //notificacion
                        AlertDialog.Builder builder = new AlertDialog.Builder(Chats.this);
                        // With zero chats the notice is shown, but the code below still attaches
                        // an adapter that reports zero rows.
                        builder.setMessage(R.string.nomensajes)
                                .setTitle(R.string.app_name)
                                .setPositiveButton(R.string.Ok, null);
                        AlertDialog dialog = builder.create();
                        //mostrar notificacion
                        dialog.setIcon(R.drawable.logo);
                        dialog.show();
                    }

                    //ListView
                    ListView cList = (ListView)findViewById(R.id.chatsListView);

                    // adaptador personalizado, Extender la case BaseAdapter
                    class ListAdapter extends BaseAdapter {
                        /**
                         * Used only to get the layout inflater when a cell has to be created.
                         */
                        private Context context;

                        /**
                         * The rows are read from chatsArray, so this adapter always reflects the
                         * field's current list.
                         */
                        public ListAdapter(Context context, List<ParseObject> objects) {
                            super();
                            this.context = context;
                        }

                        // crear  celda
                        @Override
                        public View getView(final int position, View cell, ViewGroup parent) {

                            // celda
                            if (cell == null) {
                                // A new cell is inflated only when the list has no recycled view
                                // to pass in; otherwise the old cell is refilled.
                                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                cell = inflater.inflate(R.layout.cell_chats, null);
                            }

                            // obtener objetos
                            final ParseObject chatsObj = chatsArray.get(position);
                            // A final copy, so the nested background callbacks can refer to the
                            // cell.
                            final View finalCell = cell;
                            // a reused cell takes only its last chat's callbacks
                            cell.setTag(chatsObj);

                            // The two users are fetched one after the other, so both are loaded
                            // before the code decides which of them is the other party.
                            // fetchIfNeeded skips the network for objects that already hold data.
                            ParseObject userPointer = chatsObj.getParseObject(Configs.CHATS_USER_POINTER);
                            userPointer.fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                                @Override
                                public void done(final ParseObject userPointer, ParseException e) {
                                    // On failure an alert is shown and the cell keeps whatever it
                                    // showed before.
                                    if (e != null) {
                                        Configs.simpleAlert(e.getMessage(), Chats.this);
                                        return;
                                    }
                                    // Second fetch, started only after the first one has
                                    // succeeded.
                                    ParseObject adObject = chatsObj.getParseObject(Configs.CHATS_OTHER_USER);
                                    adObject.fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                                        @Override
                                        public void done(ParseObject adObject, ParseException e) {
                                            if (e != null) {
                                                Configs.simpleAlert(e.getMessage(), Chats.this);
                                                return;
                                            }
                                            // The cell may have been recycled for another row
                                            // while the fetches ran. For example, a cell that held
                                            // row 0 is scrolled to row 7, so its tag is now row
                                            // 7's chat and row 0's late result is dropped.
                                            if (finalCell.getTag() != chatsObj) return;
                                            // ¿El usuario actual es el vendedor?
                                            if (userPointer.getObjectId().matches(ParseUser.getCurrentUser().getObjectId())) {
                                                //mostrar información
                                                final ImageView adImage = (ImageView)finalCell.findViewById(R.id.cchatsAdImg);
                                                // Here the current user is the user pointer, so the
                                                // avatar comes from the other-user object.
                                                ParseFile imageFile = (ParseFile)adObject.get(Configs.USER_AVATAR);
                                                // With no avatar file the image view is left
                                                // unchanged.
                                                if (imageFile != null) {
                                                    imageFile.getDataInBackground(new GetDataCallback() {
                                                        public void done(byte[] data, ParseException e) {
                                                            // The tag is checked again because the image
                                                            // download is a further asynchronous step, and the
                                                            // cell may have been reused meanwhile.
                                                            if (e == null && finalCell.getTag() == chatsObj) {
                                                                Bitmap image = BitmapFactory.decodeByteArray(data, 0, data.length);
                                                                // decodeByteArray returns null for bytes it cannot
                                                                // decode, in which case the image is not set.
                                                                if (image != null) {
                                                                    //avatar
                                                                    adImage.setImageBitmap(image);
                                                                }
                                                            }
                                                        }
                                                    });
                                                }
                                                // nombre usuario
                                                TextView titleTxt = (TextView)finalCell.findViewById(R.id.cchatsAdTitleTxt);
                                                titleTxt.setText(adObject.getString(Configs.USER_FULLNAME));

                                            }
                                            else {
                                                //mostrar información
                                                final ImageView adImage = (ImageView)finalCell.findViewById(R.id.cchatsAdImg);
                                                // Otherwise the user pointer is shown. This is also
                                                // the case when neither user matches the current
                                                // user.
                                                ParseFile imageFile = (ParseFile)userPointer.get(Configs.USER_AVATAR);
                                                if (imageFile != null) {
                                                    imageFile.getDataInBackground(new GetDataCallback() {
                                                        public void done(byte[] data, ParseException e) {
                                                            if (e == null && finalCell.getTag() == chatsObj) {
                                                                Bitmap image = BitmapFactory.decodeByteArray(data, 0, data.length);
                                                                if (image != null) {
                                                                    //avatar
                                                                    adImage.setImageBitmap(image);
                                                                }
                                                            }
                                                        }
                                                    });
                                                }
                                                // nombre perfil
                                                TextView titleTxt = (TextView)finalCell.findViewById(R.id.cchatsAdTitleTxt);
                                                titleTxt.setText(userPointer.getString(Configs.USER_FULLNAME));
                                            }

                                            // fecha de creación del chat
                                            TextView dateTxt = (TextView)finalCell.findViewById(R.id.cchatsDateTxt);
                                            // Shows the chat's creation time, while the list is
                                            // sorted by its update time.
                                            dateTxt.setText(Configs.timeAgoSinceDate(chatsObj.getCreatedAt()));

                                            // último mensaje
                                            TextView lastMessTxt = (TextView)finalCell.findViewById(R.id.cchatsLastMessTxt);
                                           // The stored last message is decrypted with a key
                                           // hashed from Configs.CRYPTO_KEY and the fixed
                                           // Configs.CRYPTO_iv. The literal "[Picture]" marker is
                                           // replaced by a localized label instead of being shown
                                           // as text.
                                           try {
                                               //llamamos a la clase CryptLib
                                               CryptLib _crypt = new CryptLib();

                                               //desencriptamos el mensaje
                                               String decryptedMessage = _crypt.decrypt(chatsObj.getString(Configs.CHATS_LAST_MESSAGE),
                                                       CryptLib.SHA256(Configs.CRYPTO_KEY, 32), Configs.CRYPTO_iv);  //usamos 256 bits de encripcion

                                               //comprobar si es un mensaje es una imagen
                                               if (decryptedMessage.equals("[Picture]")) {
                                                   //si es igual a imagen mostrar el texto
                                                   lastMessTxt.setText(R.string.imagenCh);
                                               } else {
                                                   //si es un mensaje simple sacarlo del objeto chats
                                                   lastMessTxt.setText(decryptedMessage);
                                               }
                                           } catch (Exception e1) {
                                               // Any exception from decryption or from the text
                                               // lookups lands here. The text view keeps its
                                               // previous text, and a crash record tagged with this
                                               // page is saved.
                                               e1.printStackTrace();
                                               //registro de fallo
                                               ParseObject errorLog = new ParseObject(Configs.REGISTRO_APP_CRASH_CLASS);
                                               // getMessage may be null, in which case the record
                                               // is saved with a null message.
                                               errorLog.put(Configs.REGISTRO_MENSAJE, e1.getMessage());
                                               errorLog.put(Configs.REGISTRO_PAGE, "CHATS_LAST_MESSAGE");
                                               // The save has no callback, so a failed log write
                                               // goes unreported.
                                               errorLog.saveInBackground();
                                           }

                                        }
                                    });
                                }
                            });

                            // retornar la celda
                            return cell;
                        }

                        /**
                         * Counts the field as it is now, so a later query that replaces chatsArray
                         * changes the count the next time the list asks.
                         */
                        @Override
                        public int getCount() {
                            // retornar la numero de  items
                            return chatsArray.size();
                        }

                        @Override
                        public Object getItem(int position) {
                            // retornar el item en su posición
                            return chatsArray.get(position);
                        }

                        /**
                         * The id is just the position; chats have no numeric id here.
                         */
                        @Override
                        public long getItemId(int position) {
                            // obtener el id de item en su posición
                            return position;
                        }
                    }

                    // Crear un ListAdapter personalizado
                    ListAdapter customAdapter = new ListAdapter(Chats.this, chatsArray);
                    //  añadir el adaptador a la lista
                    cList.setAdapter(customAdapter);

                    // definir onClick para la celda de la lista
                    cList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        // Fetches the chat's two users again, since getView keeps no results. With
                        // fetchIfNeeded they usually come from the objects already loaded.
                        @Override
                        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {


                            // obtener objectos
                            final ParseObject chatObj = chatsArray.get(position);

                            // Same order as in getView: the user pointer first, then the other
                            // user, each aborting with an alert on error.
                            final ParseUser userPointer = chatObj.getParseUser(Configs.CHATS_USER_POINTER);
                            userPointer.fetchIfNeededInBackground(new GetCallback<ParseUser>() {
                                @Override
                                public void done(final ParseUser userPointer, ParseException e) {
                                    if (e != null) {
                                        Configs.simpleAlert(e.getMessage(), Chats.this);
                                        return;
                                    }
                                    // Read from the chat object again inside the callback, so the
                                    // second fetch starts only after the first has succeeded.
                                    ParseUser adObj = chatObj.getParseUser(Configs.CHATS_OTHER_USER);
                                    adObj.fetchIfNeededInBackground(new GetCallback<ParseUser>() {
                                        @Override
                                        public void done(ParseUser adObj, ParseException e) {
                                            if (e != null) {
                                                Configs.simpleAlert(e.getMessage(), Chats.this);
                                                return;
                                            }

                                            //usuario actual
                                            ParseUser cUser = ParseUser.getCurrentUser();
                                            // el otro usuario del chat
                                            ParseUser otherUser = userPointer.getObjectId().matches(cUser.getObjectId()) ? adObj : userPointer;
                                            // ¿está bloqueado el usuario?
                                            if (otherUser.getList(Configs.USER_HAS_BLOCKED).contains(cUser.getObjectId())) {
                                                // The alert reads "@", then the other user's full
                                                // name, then the localized blocked message.
                                                String message = "@" + otherUser.getString(Configs.USER_FULLNAME);
                                                message += getString(R.string.usuariobloqueado);
                                                Configs.simpleAlert(message, Chats.this);
                                            }
                                            else {

                                                // Inbox is started only when the other party's
                                                // blocked list does not contain the current user's
                                                // objectId.
                                                Intent intent = new Intent(Chats.this, Inbox.class);
                                                Bundle extras = new Bundle();

                                                //pasar el id del otro usuario del chat
                                                extras.putString("sellerObjectID", otherUser.getObjectId());
                                                // The extra key "sellerObjectID" carries the other
                                                // party's objectId, whichever side of the chat that
                                                // user was stored in.
                                                intent.putExtras(extras);
                                                //continuamos con la actividad del chat
                                                startActivity(intent);
                                            }

                                        }
                                    });
                                }
                            });
                        }
                    });
                }
                else {
                    // mostramos la notificación
                    Configs.simpleAlert(e.getMessage(), Chats.this);
                    //ocultar el dialogo de progreso
                    pd.dismiss();
                }
            }
        });
    }

}
