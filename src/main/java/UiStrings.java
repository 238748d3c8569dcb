/*
 * Supplies the program's English interface text as a ListResourceBundle: each row of contents
 * pairs a lookup key with its value, and getContents hands that table to the base class. Keys are
 * grouped by prefix, such as TT. for tooltips, M. for messages, D. plus a two-letter code for
 * dialogs, and img. for icon names like btn_inbox. Values keep their $1 and $2 markers as plain
 * text, and this class returns them unchanged.
 */
import java.util.ListResourceBundle;

/**
 * Keys are exact, case-sensitive strings, so "EditCut" and "TT.EditCut" are separate entries, as
 * are "D.sn.l.4" and "D.sn.l.4.0". ListResourceBundle builds its lookup table from contents, so a
 * repeated key keeps only its later value. A null key or value fails with NullPointerException
 * when the table is built, and asking getString for a key that is not listed throws
 * MissingResourceException. Each row is read with the key at index 0 and the value at index 1.
 */
final class UiStrings extends ListResourceBundle
{
	// UI strings
	static final Object[][] contents = {

   // common
	{ "at",		  		"at" },
	{ "yes",		  	"Yes" },
	{ "no",		  		"No" },
	{ "ok",				"OK" },
	{ "cancel",		"Cancel" },
	{ "open",			"Open" },
	{ "close",			"Close" },
	{ "save",			"Save" },
	{ "send",			"Send" },
	{ "publish",		"Publish" },
	{ "delete",			"Delete" },
	{ "help",			"Help" },
	{ "slim",			"Slim" },
	{ "fat",			"Fat" },
	{ "left",			"Left" },
	{ "center",			"Center" },
	{ "right",			"Right" },
	{ "bold",			"Bold" },
	{ "italic",			"Italic" },
	{ "default",		"Default" },
	{ "activate",		"Activate" },
	{ "loading",		"Loading..." },
	{ "preview",		"Preview" },
	{ "selectoption",	"Select an Option" },
	{ "hrs",		  	"Hrs" },
	{ "min",		  	"Min" },
	{ "sec",		  	"Sec" },
	{ "membersonly",	"This service is for registered members only.\nPlease sign up to get full member access!\n " },

   // icons
	{ "img.inbox",		"btn_inbox" },
	{ "img.outbox",		"btn_outbox" },
	{ "img.gallery",	"btn_gallery" },
	{ "img.publish",	"btn_publish" },
	{ "img.lib",		"btn_lib" },
	{ "img.file",		"btn_file" },
	{ "img.blank",		"btn_blank" },
	{ "img.text",		"btn_text" },
	{ "img.shape",		"btn_shape" },
	{ "img.draw",		"btn_draw" },

   // einzel
	{ "EditCut",		"Cut selected object" },
	{ "ObjectUngroup",	"Ungroup" },

   // tooltips
	{ "TT.DefaultOff",		"Press F1 for Help" },
	{ "TT.DefaultOn",		"Click ? for general help" },
	{ "TT.FileNew",			"Create a new clip..." },
	{ "TT.FileOpen",		"Open an existing clip..." },
	{ "TT.FileSave",		"Save this clip..." },
	{ "TT.FileMail",		"Send and receive clips..." },
	{ "TT.FileHtml",		"Publish and manage gallery..." },
	{ "TT.EditCut",			"Cut selected shapes to clipboard" },
	{ "TT.EditCopy",		"Copy selected shapes to clipboard" },
	{ "TT.EditPaste",		"Paste shapes from clipboard" },
	{ "TT.EditUndo",		"Undo last operation" },
	{ "TT.EditRedo",		"Redo last operation" },
	{ "TT.ObjectGroup",		"Group selected shapes" },
	{ "TT.ObjectUngroup",	"Ungroup selected shapes" },
	{ "TT.MousePointer",	"Select shapes (click, shift+click, click+drag)" },
	{ "TT.MouseZoom",		"Zoom In, Out, Pan (left click, right click, drag)" },
	{ "TT.MouseMove",		"Move (click+drag)" },
	{ "TT.MouseScale",		"Scale (click+drag)" },
	{ "TT.MouseRotate",		"Rotate (click+drag)" },
	{ "TT.MouseMirror",		"Mirror, Flip (left click, right click)" },
	{ "TT.MouseZOrder",		"Foreward, Backward (left click, right click)" },
	{ "TT.MouseNewShape",	"Insert new shape, text shape, clip" },
	{ "TT.MouseShapeEdit",	"Edit a shape's points, lines, curves" },
	{ "TT.MouseShapeAdd",	"Add one shape to another shape" },
	{ "TT.MouseShapeSub",	"Subtract one shape from another shape" },
	{ "TT.RecDisplay",		"Current playtime of this clip" },
	{ "TT.MovieRecord",		"Record actions on the canvas" },
	{ "TT.MoviePlay",		" Play back and loop this clip" },
	{ "TT.MovieStop",		"Stop recording or playing" },
	{ "TT.MovieTime",		"Insert blank time (press+hold)" },
	{ "TT.MovieTrim",		"Trim this clip" },
	{ "TT.ColorSlider",		"Mix a shape's color" },
	{ "TT.Rulerbar",		"Drag to any position in timeline" },
	{ "TT.HelpWhatis",		"Get direct help on something" },
	{ "TT.HelpContent",		"Display Help Content" },
	{ "TT.Settings",		"Edit program settings..." },

	// generic messages
	{ "M.l.1",			"Click on something you want to know more about..." },
	{ "M.m.1",			"An error occurred while opening clip '$1'\n " },	   // $1 - Title
	{ "M.m.2",			"This file was created with an earlier $1 version.\n\nWhen you save it now, it will be saved in the actual $1 $2 format." },
	{ "M.m.4",			"An error occurred while mailing this clip to '$1':\n\n$2\n " },
	{ "M.m.5",			"Cut out selected object(s)?" },
	{ "M.m.7",			"Any animation on this group will be lost when you ungroup it.\nDo you want to ungroup this group?" },

	{ "M.m.81",			"This clip has changed.\nDo you want to keep the changes?\n " },
	{ "M.m.82",			"Save last recording?\n " },
	{ "M.m.9",			"Do you want to save the current clip?\n " }, 
	{ "M.m.12",			"You are recording!\nPlease stop recording before trimming this clip.\n " },
	{ "M.m.13",			"Clip is playing!\nPlease stop playing before trimming a clip.\n " },
	{ "M.m.14",			"This is a still image.\nOnly animated clips can be trimmed." },
	{ "M.m.15",			"Inserting blank time is only possible when you are recording.\n " },
	{ "M.m.16",			"The Animora Server could not verify your offline membership!\nPlease contact support@animora.example for assistance.\n " },
	{ "M.m.17",			"Your offline membership has expired!\nYou can topup your account at $1\n" },
	{ "M.m.18",			"Could not connect to the Animora Server.\nPlease check your internet connection and try again!\n " },
	{ "M.m.19",			"Could not logon to the Animora Server.\nPlease try again and contact support@animora.example\nif the problem persists!\n " },
	{ "M.m.20",			"You are currently working offline.\nDo you want to go online now?\n " }, 
	{ "M.m.21",			"OK, clip '$1'\nwas sent to $2\n " }, 
	{ "M.m.22",			"This is a still image.\nTo animate this clip press RECORD\nand do something on the canvas.\n " },
	{ "M.m.23",			"Loading libraries, please wait ..." },
	{ "M.m.24",			"An error occurred while mailing\nclip '$1'\nto $2:\n\nRecipient not found\n " },
	{ "M.m.25",			"No clip open - there is nothing to save!\n " },
	{ "M.m.26",			"OK, your eCard was sent to\n$1\n " },
	{ "M.m.27",			"OK, clip '$1' was published in your public gallery." },
	{ "M.m.28",			"OK, clip '$1' was saved.\n " },
	{ "M.m.30",			"File '$1' already exists in shared folder.\n " }, 

	// splash screen
	{ "SP.l.1",			"Loading, please wait..." },
	{ "SP.l.2",			"This product is licensed to:" },
	{ "SP.l.3",			"Please purchase a license at:" },

   // create new clip
	{ "D.fn.t",			"$1 - Create a new clip" }, // $1 - AppName
	{ "D.fn.l.1",		"Use a template to create a new clip" },
	{ "D.fn.l.2",		"Base a new clip on an existing clip" },
	{ "D.fn.l.3",		"Create a blank new clip" },
	{ "D.fn.l.4",		"Enter size as Width x Height:" },
	{ "D.fn.m.1",		"Clips cannot have a negative size.\nPlease enter positive values.\n " },
	{ "D.fn.m.2",		"Cannot accept non-numeric values for the clip size.\n " },

   // open clip
	{ "D.fo.t",			"$1 - Open an existing clip" }, // $1 - AppName
	{ "D.fo.l.1",		"Organize clips..." },

   // save clip
	{ "D.fs.t",			"$1 - Save this clip" },  // $1 - AppName
	{ "D.fs.l.0",		"Aspect Ratio:" },
	{ "D.fs.l.1",		"Dimensions:" },
	{ "D.fs.l.2",		"Play Time:" },
	{ "D.fs.l.3",		"Folder:" },	
	{ "D.fs.l.4",		"Title:" },
	{ "D.fs.l.5",		"Organize clips..." },
	{ "D.fs.l.6",		"File Size:" },
	{ "D.fs.l.7",		"<choose folder from tree>" },
	{ "D.fs.m.1",		"Choose a folder where you want to save this clip.\nYou can choose a folder by selecting it in the tree structure on the left." },
	{ "D.fs.m.2",		"'$1' is not a valid clip title.\n\nTitles must start with a letter,\nand can contain the following characters:\n\na-z  A-Z  0-9  -  _  <space>" }, // $1 - ClipTitle

   // organize clips
	{ "D.fg.t",			"$1 - Organize clips and folders" }, // $1 - AppName
	{ "D.fg.l.1",		"Rename Clip" },  
	{ "D.fg.l.2",		"Move Clip" },  
	{ "D.fg.l.3",		"Delete Clip" },  
	{ "D.fg.l.4",		"Create Folder" },
	{ "D.fg.l.5",		"Delete Folder" },
	{ "D.fg.m.0",		"Enter new title:" },  
	{ "D.fg.m.1",		"Enter folder name:" }, 	 
	{ "D.fg.m.3",		"A folder called '$1' already exists." }, // $1 - FolderName
	{ "D.fg.m.4",		"Choose a target folder:" },	  
	{ "D.fg.m.6",		"A clip named '$1' already exists in folder '$2'.\nOverwrite it?" }, // $1 - ClipTitle $2 - FolderTitle
	{ "D.fg.m.8",		"'$1' is not a valid folder name.\n\nFolder names must start with a letter,\nand can contain the following signs:\n\na-z  A-Z  0-9  -  _" }, // $1 - FolderTitle
	{ "D.fg.m.9",		"Delete folder '$1' and all its content?\n " },
	{ "D.fg.m.10",		"Delete clip '$1' ?\n " },
	{ "D.fg.m.13",		"A clip named '$1' already exists in folder '$2'. Please choose another title." }, // $1 - ClipTitle $2 - FolderTitle
	{ "D.fg.m.20",		"Cannot delete shared folder.\n " }, 	  

   // choose new shape
	{ "D.sn.t.0",		"$1 - Insert new shape" }, // $1 - AppName
	{ "D.sn.t.1",		"$1 - Add shape" }, // $1 - AppName
	{ "D.sn.t.2",		"$1 - Subtract shape" }, // $1 - AppName
	{ "D.sn.l.1.0",		"Insert new clipart" },
	{ "D.sn.l.1.1",		"Add clipart outline" }, 
	{ "D.sn.l.1.2",		"Subtract clipart outline" },
	{ "D.sn.l.2.0",		"Insert an existing clip" },  
	{ "D.sn.l.2.1",		"Add outline of existing clip" },  
	{ "D.sn.l.2.2",		"Subtract outline of existing clip" },  
	{ "D.sn.l.3.0",		"Insert new text shape" },
	{ "D.sn.l.3.1",		"Add text shape outline" },
	{ "D.sn.l.3.2",		"Subtract text shape outline" },
	{ "D.sn.l.4.0",		"Insert new basic shape" }, 
	{ "D.sn.l.4.1",		"Add basic shape" }, 
	{ "D.sn.l.4.2",		"Subtract basic shape" }, 
	{ "D.sn.l.5.0",		"Insert freehand stroke" }, 
	{ "D.sn.l.5.1",		"Add freehand stroke" }, 
	{ "D.sn.l.5.2",		"Subtract freehand stroke" }, 
	{ "D.sn.l.4",		"Style:" }, 
	{ "D.sn.l.5",		"Align:" }, 
	{ "D.sn.l.6",		"Font:" },
	{ "D.sn.m.0",		"Font unable to display this text." },
	{ "D.sn.m.1",		"Cannot paint empty text.\nEnter some text or press Cancel." },
	{ "D.sn.m.2",		"The choosen font is unable to display this text.\nTry another font or press Cancel." },

   // enter password
	{ "D.pw.t",			"$1 - Enter Password" }, // $1 - AppName
	{ "D.pw.l.1",		"This clip is protected. Enter password below:" },
	{ "D.pw.m.1",		"Cannot verify this password!\n\nTry again or press cancel." },

	// trim clip
	{ "D.tr.t",			"$1 - Trim clip" }, // $1 - AppName
	{ "D.tr.l.1",		"Erase everything before this point" },
	{ "D.tr.l.2",		"Erase everything after this point" },

	// movie settings
	{ "D.ts.t",			"$1 - Record new track" }, // $1 - AppName
	{ "D.ts.l.1",		"Track speed: $1 frames per second" }, // $1 - int FPS
	{ "D.ts.l.2",		"Slower" },
	{ "D.ts.l.3",		"Faster" },

	// screensaver
	{ "D.ss.t",			"$1 - Screensaver Settings" }, // $1 - AppName
	{ "D.ss.l.1",		"Set Clip..." },

	// settings
	{ "D.st.t",			"$1 - Settings" }, // $1 - AppName
	{ "D.st.l.1",		 	"New Clip - Canvas Size:" },
	{ "D.st.l.2",			"Ask me for a canvas size when I create a new clip" },
	{ "D.st.l.3",			"Always use default: $1 x $2" }, // $1 - int W $2 - int H
	{ "D.st.l.4",		 	"Set default..." },
	{ "D.st.l.5",		 	"New Shape - Mouse Behavior:" },
	{ "D.st.l.6",			"Auto-Select Move Tool after drawing up a new shape" },
	{ "D.st.l.7",			"Stay on New Shape Tool after drawing up a new shape" },
	{ "D.st.l.8",		 	"Record - New Track:"},
	{ "D.st.l.9",			"Ask me for a track speed when I press Record" },
	{ "D.st.l.10",			"Always use default: $1 fps" }, // $1 - int FPS
	{ "D.st.l.11",		 	"Edit / Record - Auto Save:"},
	{ "D.st.l.12",			"Ask me to save or discard changes in a clip" },
	{ "D.st.l.13",			"Auto-Save changes in a clip" },
	{ "D.st.l.14",			"View - Selection Color:" },
	{ "D.st.l.15",			"Red" },
	{ "D.st.l.16",			"Green" },
	{ "D.st.l.17",			"Blue" },
	{ "D.st.l.18",			"Black" },
	{ "D.st.l.19",			"White" },
	{ "D.st.l.20",			"Do not outline selected shapes" },
	{ "D.st.l.21",		 	"View - Quality:" },
	{ "D.st.l.22",			"Anti-Alias On " },
	{ "D.st.l.23",			"Anti-Alias Off" },

	// registration
	{ "D.rg.t",			"$1 - Activate Software" }, // $1 - AppName
	{ "D.rg.l.1",		"<font face='SanSerif' size='-1'><b>Activate Animora Designer on your computer<br>$1.<br><a href='#'>Please order an activation key here</a></b></font>" },
	{ "D.rg.l.2",		"E-mail Address:" },  
	{ "D.rg.l.3",		"Activation Key:" },  
	{ "D.rg.l.10",		"to adjust settings and preferences" },
	{ "D.rg.l.11",		"to save and organize your animation clips" },
	{ "D.rg.m.0",		"Some information you provided is incomplete or invalid.\n\n" },
	{ "D.rg.m.1",		"Please enter the E-mail address\nto which the activation key was sent.\n " },
	{ "D.rg.m.2",		"Please enter the activation key exactly as\nprovided - CApiTAliSAtiON matters!\n " },
	{ "D.rg.m.3",		"An error occurred while unlocking the software.\nPlease contact support@animora.example\n " },
	{ "D.rg.m.4",		"Software activated successfully.\nThankyou!\n " },

	// files
	{ "F.name",			"New Clip" },
	{ "F.corrupt",		"$1 is not a valid $2 file." }, // $1 - FileTitle $2 - AppName
	{ "F.upgrade",		"$1 has been created with a newer version of $2." }, // $1 - FileTitle $2 - AppName

	// internal errors
	{ "e.fatal", 		"Animora Designer encountered an internal error and has to close.\nYou can report errors by email to support@animora.example\n " },

	// screensaver
	{ "ss.1",			"An error occurred while invoking the $1 screensaver. Please select another $1 clip to play as your screensaver." },
	{ "ss.2",			"The $1 screensaver does not support passwords." },
	{ "ss.3",			"Clip was successfully installed\nas your new $1 Screensaver." },
	{ "ss.4",			"An error occurred while installing this clip \nas your screensaver:\n\n$1" },
	{ "ss.5",			"An error occurred while setting up $1 as your screensaver:\n\n$2" }

	}; // contents[][]

	// this method returns the resources array
	public Object[][] getContents() {
		// Hands back the shared static array itself, not a copy. The base class reads it into its
		// own table once, on the first lookup, so changes made to contents after that are not seen
		// by a bundle already in use.
		return contents;
	} // getContents()

} // class UiStrings
