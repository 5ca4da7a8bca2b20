/*
 * Turns a DataBlock into a scrolling form and submits what the user enters. buildForm walks
 * block.formItems in order and adds display components, editable inputs, choice lists, grid cells,
 * remote images and photo cells; block.fields become commands. When the last form item is an alert
 * or error, an alert screen is shown instead. A command matched to a field runs sendRequest, which
 * walks the form items again alongside the built components and fills templates through
 * replaceToken. The result goes to the sender, an SMS thread, an HTTP POST or a script. HTTP
 * responses cache images and rebuild the form, or close the block on success, while capture and
 * gallery callbacks insert a photo and hold its encoded bytes for the next send.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

public final class FormScreen extends ScrollListView implements HttpResponseListener, Callback, ActionHandler, KeyCommandListener
{
	/**
	 * Form definition: its formItems drive the components and its fields drive the commands; it is
	 * marked shown when the form is created and again when it is submitted.
	 */
	private DataBlock block;
	/**
	 * Set by onCommand just before sendRequest, then read by dispatchRequest and confirmSend;
	 * onItemSelected replaces it with a new http field for a button cell when there is no sender.
	 */
	private FormField selectedField;
	/**
	 * Captured from DisplayHost.mainScreen at construction; shown after a send, after closing, and
	 * from posCommand or sendCommand.
	 */
	private BaseCanvas homeScreen;

	/**
	 * Added to the alert built for form item type 4 and relabelled with the first field's label;
	 * onCommand treats it as a return to homeScreen.
	 */
	private final TreeNode posCommand = new TreeNode(AppConfig.strings[7], null, null, Command.OK, 1);
	/**
	 * Attached to the capture and gallery failure alerts; onCommand shows this form again for it.
	 */
	private final TreeNode retryCommand = new TreeNode(AppConfig.strings[7], null, null, Command.OK, 1);
	/**
	 * Given to the waiting alert in dispatchRequest; onCommand returns to homeScreen for it.
	 */
	private final TreeNode sendCommand = new TreeNode(AppConfig.strings[93], null, null, Command.OK, 1);

	/**
	 * When set, sendRequest and button cells hand their URL and body to it instead of calling
	 * dispatchRequest.
	 */
	public RequestSender sender;
	/**
	 * Text of the list or grid item focused when sending; list items (type 6) look it up among
	 * their option values.
	 */
	private String selectedValue;

	/**
	 * Scratch reference to the input most recently built by buildForm.
	 */
	private InputItem currentInput;
	/**
	 * Encoded bytes of the last captured or loaded image; sendRequest uses it for a photo item and
	 * then sets it to an empty string.
	 */
	public String photoText = null;
	private EditableCell captureItem;
	private EditableCell galleryItem;
	/**
	 * Image item from the last capture or gallery load; showCapturedImage inserts it and form item
	 * type 10 adds it again on a rebuild.
	 */
	private ImageTextItem capturedImage = null;
	/**
	 * Component position of the inserted photo, -1 while none is placed; static, so every
	 * FormScreen shares it, and buildForm resets it.
	 */
	public static int imageIndex = -1;
	/**
	 * Component position of the capture cell, or -1 when none was built.
	 */
	private int captureIndex = -1;
	public MediaCaptureScreen cameraScreen = null;
	/**
	 * Set by sendRequest when a photo is included, and read by dispatchRequest to switch the POST
	 * to multipart.
	 */
	private boolean multipart;
	/**
	 * Component position scrolled to after a build; onResponse sets it to the focused position
	 * before rebuilding so the focus stays put.
	 */
	public int firstEditableIndex = 0;
	public boolean hasEditable = false;

	/**
	 * Only records the block and home screen; buildForm must be called to fill and show the form.
	 */
	public FormScreen(DataBlock newBlock)
	{
		super(newBlock.title);
		this.block = newBlock;
		this.block.shown = true;
		homeScreen = DisplayHost.mainScreen;
		firstEditableIndex = 0;
		hasEditable = false;
	}

	/**
	 * Clears every component and command, rebuilds them from block.formItems in order, then shows
	 * the alert or the form. onResponse calls it again when a remote image arrives.
	 */
	public final void buildForm()
	{
		// A rebuild discards the old components, so the earlier photo position no longer applies.
		imageIndex = -1;
		FormItem item = null;
		int i = 0;
		int index;
		BaseCanvas alertScreen = null;
		BaseCanvas target;
		removeAllItems();
		// A rebuild (the remote image arrived) adds the fields' commands afresh.
		commands.removeAllElements();
		resetSelection();
		// Registers this form as the view's listener.
		listener = this;
		
		if (null != block.caption)
		{
			addItem(new SpacerItem(2));
			addItem(new WrappedTextItem(block.caption, UiLayout.selectorTop, false));
		}

		String defaultSelection;
		for (i = 0; i < block.formItems.size(); i++)
		{
			item =(FormItem)block.formItems.elementAt(i);
			switch (item.type)
			{
			case 1: // drop-down
				// A drop-down that is not a popup shows its label and an inline exclusive list,
				// with options preselected as marked.
				if (!item.dropDown)
				{
					
					addItem(new WrappedTextItem(item.label, UiLayout.selectorTop, false));
					addChoices(new ChoiceItem2("", Choice.EXCLUSIVE, this), item);
				}
				else
				{
					// The drop-down will be displayed as a Popup List.
					defaultSelection = "";
					index = -1;

					// Look for a default selection.
					Attribute attribute;
					// index counts options until the selected one: with options a, b, c and b
					// selected, index ends at 1 and defaultSelection is "b".
					for (int j = 0;j < item.options.size ();j++)
					{
						attribute =(Attribute)item.options.elementAt(j);
						index++;
						
						if (attribute.selected)
						{
					
							defaultSelection = attribute.value;
							break;
						}

					}
					// With no selected option, index has run to the last option, so it is reset to
					// the first.
					if (defaultSelection.equals("")) //If no selection, select first entry by default.
						index = 0;

					currentInput = new InputItem(item.label, defaultSelection, 50,
												 AppConfig.toConstraints(item.format),
												 5, 1, 
												 item.unicodeEditor ? 1 : 0,
												 item.unicodeEditor ? LanguageCodes.languageIndex(AppConfig.language) : 0);

					currentInput.useChoiceList = true;
					// Add the choices to the input item.
					for (int j = 0;j < item.options.size ();j++)
					{
						attribute =(Attribute)item.options.elementAt(j);
						currentInput.addChoice(attribute.value);
						
					}
                    
					addItem(currentInput);
					// The first editable item found records its own position, which is the last
					// added component.
					if(!hasEditable){
						hasEditable = true;
						firstEditableIndex = items.size()-1;
					}
					currentInput.setSelectedIndex(index);
				}
				break;

			case 2: // check boxes
				if (!item.dropDown)
				{
					addItem(new WrappedTextItem(item.label, UiLayout.selectorTop, false));
					addChoices(new ChoiceItem2("", Choice.MULTIPLE, this), item);
				}
				else
				{
					// The check box list will be embedded in an input item.
					StringBuffer selected = new StringBuffer("");            
					// The check box list becomes the input's option list, and the values of the
					// selected options form the initial text: with x, y, z and x and z selected
					// the text is "x,z".
					ChoiceItem2 choices = new ChoiceItem2("", Choice.MULTIPLE, this);
					
					Attribute attribute;
					for (int j = 0;j < item.options.size ();j++)
					{
						attribute =(Attribute)item.options.elementAt(j);
						// The option with this exact name sets exclusiveRow to its position in the
						// list.
						if (attribute.name.equals("eternoexclv")){
							choices.exclusiveRow = j;
						}
						choices.addItem(attribute.value, null);
						if (attribute.selected)
						{
							choices.select(j);
							selected.append(attribute.value);
							selected.append(",");
						}
					}
					
					if (!(selected.toString().equals("")))
					{
						// Drops the trailing comma: "a,b," becomes "a,b".
						selected.deleteCharAt(selected.length() - 1);
					}
                    
					defaultSelection = selected.toString();
					currentInput = new InputItem(item.label, defaultSelection, 50,
												 AppConfig.toConstraints(item.format),
												 5, 1, 
												 item.unicodeEditor ? 1 : 0,
												 item.unicodeEditor ? LanguageCodes.languageIndex(AppConfig.language) : 0);
					
					currentInput.setOptions(choices);
					currentInput.separator = ",";
					
					addItem(currentInput);
					if(!hasEditable){
						hasEditable = true;
						firstEditableIndex = items.size()-1;
					}
				}
				break;

			case 3: // text input
			{
				// A missing token becomes a single space, so later replaceToken calls on this
				// item's templates substitute at every space.
				if (item.token == null){
					item.token = " ";
				}
				currentInput = new InputItem(item.label, item.defaultText != null ? item.defaultText : "", 1000,
											 AppConfig.toConstraints(item.format),
											 3, 1, 
											 item.unicodeEditor ? 1 : 0,
											 item.unicodeEditor ? LanguageCodes.languageIndex(AppConfig.language) : 0);
				// Builds spacer, input, spacer and an optional button cell, which keeps the input
				// two positions before its button.
				addItem(new SpacerItem(5));
				addItem(currentInput);
				if(!hasEditable){
					hasEditable = true;
					firstEditableIndex = items.size()-1;
				}
				addItem(new SpacerItem(5));
				if (item.button != null){

					// The input's place among the built components, two before its button cell.
					item.index = items.size() - 2;
					FormButton button = item.button;
				    EditableCell buttonCell;
					buttonCell = new EditableCell(button.label + "", "", 3, 10, 1, 0);
					// tag holds the input's index so that onItemSelected can match this button
					// cell back to its text input.
					buttonCell.tag = item.index;
					addItem(buttonCell);
				}
						
			}
			break;

			case 4: // alert
				// The alert screen is built here, but it is only shown if this item is the last
				// form item.
				if (block.fields.size() > 0)
					posCommand.name = ((FormField)block.fields.elementAt(0)).label;
				alertScreen = new MessageAlert(null, item.label, 1);
				alertScreen.addNode(posCommand);
				
				break;
            
			case 5: // error message
				alertScreen = new MessageAlert(null, item.label, 2);
                break;
                
			case 6: // list
				// In grid mode each option becomes an image cell whose picture comes from
				// DisplayHost.images under the option's action key, with "default" as the
				// fallback.
				if (block.useGrid)
				{
					addItem(new WrappedTextItem(item.label, UiLayout.selectorTop, false));
					addItem(new SpacerItem(3));
					for (int j = 0;j < item.options.size ();j++)
					{
						String currentText = ((Attribute)item.options.elementAt(j)).value;
						if (!hasEditable){
							hasEditable = true;
							// Taken before the add, so it equals the position of the image cell
							// added next.
							firstEditableIndex = items.size();
						}
						
						Image image = null;
						if (((Attribute)item.options.elementAt(j)).action != null)
							image = (Image)DisplayHost.images.get(((Attribute)item.options.elementAt(j)).action);
						if (image == null)
							image = (Image)DisplayHost.images.get("default");
						
						
						addItem(new ImageTextItem(image, true, 
												  currentText, ImageTextItem.TEXT_TYPE, false, currentText));
						

						addItem(new SpacerItem(7));
					}
				}
				else
				{
					addItem(new WrappedTextItem(item.label, UiLayout.selectorTop, false));
					for (int j = 0;j < item.options.size ();j++)
					{
						Attribute attribute =(Attribute)item.options.elementAt(j);
						// Each option becomes a highlighted text item; selecting one can submit
						// directly through onItemSelected.
						addItem(new WrappedTextItem(attribute.value, WrappedTextItem.highlightColor, true));
						if (!hasEditable){
							hasEditable = true;
							firstEditableIndex = items.size()-1;
						}
						addItem(new SpacerItem(1));
					}
					addItem(new SpacerItem(3));
				}
				break;
            
			case 7: // remote image
			{
				Image image;
				// On a cache miss the "loadimg" placeholder is shown and a type 0 GET is queued;
				// onResponse caches the reply and rebuilds, and this lookup then finds the image.
				if((image = (Image)AppConfig.httpClient.cache.get(0, item.imageUrl,false)) == null)
				{
					image = (Image)DisplayHost.images.get("loadimg");
					HttpRequest request = new HttpRequest(0, item.imageUrl, "GET", null, 1, this, false);
					HttpClient.getInstance().enqueue(request);
				}
				addItem(new SpacerItem(5));
				addItem(new ImageTextItem(image,false,null,ImageTextItem.IMAGE_TYPE,false,null));
				addItem(new SpacerItem(5));
				
				break;
			}
			case 8: // message
				if (item.label != null)
				{
					addItem(new SpacerItem(3));
					addItem(new WrappedTextItem(item.label, UiLayout.selectorTop, false));
				}
				break;
                
			case 9: // photo capture / gallery
				try
				{
					String videoCapture = System.getProperty("supports.video.capture");
					String galleryProp = System.getProperty("fileconn.dir.photos");
					// On platform 3, when microedition.platform contains this string, the break
					// leaves the switch and no photo cell is added.
					if(KeyCodes.platform == 3)
					{ 
						String platform = System.getProperty("microedition.platform");
						if(platform != null && platform.indexOf("S5233W") != -1){
							break;
						}
					}				
					// The capture cell is added only when supports.video.capture is "true", and
					// the gallery cell only when fileconn.dir.photos is defined.
					if (null != videoCapture && videoCapture.equals("true"))
					{
						addItem(new SpacerItem(5));
						captureItem = new EditableCell(null != item.label ? item.label : "capture", "", 3, 15, 0, 0);
						addItem(captureItem);
						if(!hasEditable){
							hasEditable = true;
							firstEditableIndex = items.size()-1;
						}
						captureIndex = items.size()-1;
						addItem(new SpacerItem(5));
					}
					if(null != galleryProp)
					{
						galleryItem = new EditableCell("Select Image from Gallery :", "", 3, 15, 0, 0);
						addItem(galleryItem);
					}
				}
				catch(Exception ex){
					ex.printStackTrace();
				}
				
				break;
			case 10: // captured image
			{
				// Puts the earlier captured photo back after a rebuild; nothing is added before
				// any capture.
				if(capturedImage != null){
					Image image = capturedImage.image;

					addItem(new SpacerItem(5));
					addItem(new ImageTextItem(image,false,null,ImageTextItem.IMAGE_TYPE,false,null));
					addItem(new SpacerItem(5));
				}
			}
			break;
			}
		}
		// The first "pos" field also appears as a cell; onItemSelected matches the cell's text to
		// the field label and runs that command.
		if (block.hasPosField)
		{
			
			String posLabel = null;
			for (int j = 0;j < block.fields.size ();j++)
			{
				FormField formField;
				formField =(FormField)block.fields.elementAt(j);
				if (formField.type.equals("pos"))
				{
					posLabel = formField.label;
					break;
				}
			}
			if (posLabel != null)
			{
				addItem(new SpacerItem(10));
				addItem(new EditableCell(posLabel, "", 3, 15, 1, 0));
			}
		}

		
		// Only the last form item decides whether the alert screen or the form is shown; a block
		// without form items shows the form with its commands.
		if (item != null && (item.type == 4 || item.type == 5))
		{
			block.shown = true;
			target = alertScreen;
			AppConfig.showScreen(alertScreen);
		}
		else
		{
			// Only the form gets the field commands; the alert carries just posCommand, or nothing
			// for an error.
			addFields(this);
			target = this;
			scrollToItem(firstEditableIndex);
			AppConfig.showScreen(this);
		}
		// Whichever screen is shown gets this form as its owner.
		target.owner = this;
	}

	/**
	 * Type 0 and 5 replies are images to cache; type 2 is the POST from dispatchRequest. A request
	 * that is not complete, or a POST reply that cannot be parsed or is not "Success", shows the
	 * failure alert.
	 */
	public final void onResponse(HttpRequest request)
	{
		if (request.complete)
		{
			ResponseParser parser;
			PageCommand entry;
			switch (request.requestType)
			{
			case 0:
			case 5:
				// Removing first replaces any stale entry for the same URL.
				AppConfig.httpClient.cache.remove(0, request.url);
				AppConfig.httpClient.cache.put(0, new CacheEntry(request.url, request.response, request.expiry));
				DisplayHost.getInstance();
				// Rebuilds only while this form is on screen, keeping the focused position.
				if (DisplayHost.currentScreen == this)
				{
					firstEditableIndex = focused;
					buildForm();
				}
				break;
                
			case 2:
				parser = new ResponseParser();
				if ((entry = parser.parsePageList(request.response)) != null)
				{
					if ("Success".equals(entry.status))
					{
						// A successful post from a block that requires login sets loginPending
						// before the block is closed.
						if (null != block && block.requiresLogin)
						{
							AppConfig.loginPending = true;
						}
						FormLauncher.reset();
						FormLauncher.close(block);
						break;
					}
				}        
				AppConfig.showAlert(null, AppConfig.strings[83], 2, null, null, null, DisplayHost.mainScreen, false, false);
				break;
			}
			
		}
		else
		{
			AppConfig.showAlert(null, AppConfig.strings[83], 2, null, null, null, DisplayHost.mainScreen, false, false);
		}
	}

	/**
	 * Clears SelectionState first, then returns home, shows this form again, or sends for each
	 * field whose label equals the command name; duplicate labels send once per match.
	 */
	public final void onCommand(TreeNode node)
	{
		SelectionState.active = false;
		SelectionState.selections.removeAllElements();
		
		if (block.requiresLogin)
		{
			AppConfig.refreshPending = true;
		}
		if (node == posCommand || node == sendCommand)
		{
			AppConfig.showScreen(homeScreen);
		}
		else if (node == retryCommand)
		{
			AppConfig.showScreen(this);
		}
		else
		{
			for (int i = 0;i < block.fields.size ();i++)
			{
				FormField field =(FormField)block.fields.elementAt(i);
				if (node.name.equals(field.label))
				{
					selectedField = field;
					block.shown = true;
					sendRequest();
				}
			}
		}
	}

	/**
	 * Adds one command for each field, in order.
	 */
	private void addFields(BaseCanvas menu)
	{
		for (int i = 0; i < block.fields.size(); i++)
		{
			FormField field =(FormField)block.fields.elementAt(i);
			// "pos" fields get the command type OK, all other fields CANCEL.
			menu.addNode(new TreeNode(field.label, null, null, 
									  field.type.equals("pos") ? Command.OK : Command.CANCEL, 1));
		}
		menu.owner = this;
	}

	/**
	 * Adds every option to the list and selects those marked selected; with the second option
	 * marked, select(1) is called.
	 */
	private void addChoices(ChoiceItem2 choice, FormItem item)
	{
		for (int j = 0;j < item.options.size ();j++)
		{
			Attribute attribute;
			attribute =(Attribute)item.options.elementAt(j);
			if (attribute.name.equals("eternoexclv")){
				choice.exclusiveRow = j;
			}
			choice.addItem(attribute.value, null);
			if (attribute.selected)
			{
				choice.select(j);
			}
		}
		addItem(choice);
	}

	/**
	 * Builds the request body from the components, checks required choices and returns early with
	 * an alert when one is missing. A "pos" field with a kind fills templates; a field of either
	 * type without a kind closes the block; a non-"pos" field with a kind sends its body
	 * unchanged.
	 */
	private void sendRequest()
	{
		ChoiceItem2 checkboxList;
		String selection;
		// Records the focused item's text for the list case below.
		if (super.selected >= 0)
		{
			Component item = getItem(super.selected);
			if (item instanceof WrappedTextItem)
			{
				selectedValue = ((WrappedTextItem)item).text;
			}
			else if(item instanceof ImageTextItem)
			{
				selectedValue = ((ImageTextItem)item).text;
			}
		}
		StringBuffer body = new StringBuffer("");
		FormItem item = null;
		int i = -1;
		int selectedIndex;
		Attribute attribute;
		InputItem input;
		multipart = false;
		if (selectedField.type.equals("pos"))
		{
			// Prepare posting data.
			if (selectedField.kind != null)
			{
				// i moves through the components in step with the form items, always to the next
				// component of the expected class; this relies on buildForm having added them in
				// the same order.
				for (int j = 0;j < block.formItems.size ();j++)
				{
					item =(FormItem)block.formItems.elementAt(j);
					switch (item.type)
					{
					case 2: // check boxes
						if (item.dropDown)
						{
							// Finds the next input item; for a popup check box list its
							// selectedItems hold the check states.
							while (!(getItem(++i) instanceof InputItem))
							{
							}
							input =(InputItem)getItem(i);
							checkboxList = input.selectedItems;
						}
						else
						{
							while (!(getItem(++i) instanceof ChoiceItem2))
							{
							}
							checkboxList =(ChoiceItem2)getItem(i);
						}
						// States are strings, and "1" marks a checked box; the names of the
						// checked options, not their values, are joined with listSeparator.
						Vector checkboxStates = checkboxList.states;
						
						boolean found = false;
						for (int k = 0;k < checkboxList.getCount ();k++)
						{
							if (checkboxList.isSelected(k))
							{
								found = true;
								break;
							}
						}
						// With no box checked, nothing is sent.
						if (!found)
						{
							AppConfig.showAlert(null, AppConfig.strings[80], 2, null, null, null, null, false, false);
							return;
						}
						StringBuffer checkboxSelection = new StringBuffer("");
						for (int k = 0; k < checkboxStates.size(); k++)
						{
							int state = Integer.parseInt((String)checkboxStates.elementAt(k));
							if (state == 1)
							{
								checkboxSelection.append(((Attribute)item.options.elementAt(k)).name);
								checkboxSelection.append(block.listSeparator);
							}
						}
						// Trims the trailing separator, whatever its length. With ";", "x;y;"
						// becomes "x;y". At least one selection was found above, so the buffer is
						// expected to be non-empty.
						checkboxSelection.setLength(checkboxSelection.length() - block.listSeparator.length());
						body.append(replaceToken(item.template, item.token, checkboxSelection.toString()));
						body.append(block.lineSeparator);
						break;
                        
					case 1: // drop-down
						if (item.dropDown)
						{
							while (!(getItem(++i) instanceof InputItem))
							{}
							// -1 means nothing was picked in the popup list.
							selectedIndex = ((InputItem)getItem(i)).getSelectedIndex();
							if (selectedIndex == -1)
							{
								AppConfig.showAlert(null, AppConfig.strings[80], 2, null, null, null, null, false, false);
								return;
							}
						}
						else
						{
							found = false;
							while (!(getItem(++i) instanceof ChoiceItem2))
							{
							}
							ChoiceItem2 choiceList =(ChoiceItem2)getItem(i);
							for (int k = 0;k < choiceList.getCount ();k++)
							{
								if (choiceList.isSelected(k))
								{
									found = true;
									break;
								}
							}
							if (!found)
							{
								AppConfig.showAlert(null, AppConfig.strings[80], 2, null, null, null, null, false, false);
								return;
							}
							selectedIndex =((ChoiceItem2)getItem(i)).getSelected();
						}	
						// The option's name at the chosen index is sent, not its displayed value.
						selection =((Attribute)item.options.elementAt(selectedIndex)).name;
						body.append(replaceToken(item.template, item.token, selection));
						body.append(block.lineSeparator);
						break;
                        
					case 3: // text input
					{
						while (!(getItem(++i) instanceof InputItem))
						{
						}
						if (item.button != null){
							// Text inputs with a button are skipped here, past their input; their
							// cell sends them separately.
							continue;
						}
						selection = ((InputItem)getItem(i)).getText();
						// Empty text aborts only when requireFields is set and the item has no
						// default text.
						if (block.requireFields && (selection == null || selection.length() == 0) && null == item.defaultText)
						{
							AppConfig.showAlert(null, "Please fill up the empty fields !!!", 2, null, null, null, null, false, false);
							return;
						}
						// A single space is used because replaceToken leaves the template
						// untouched for an empty replacement.
						selection = selection == null || selection.length() == 0 ? " " : selection;
						body.append(replaceToken(item.template, item.token, selection));
						body.append(block.lineSeparator);
					}
						break;
                        
					case 6: // list

						// The focused item's text must equal one of this list's option values; its
						// name is sent, otherwise the send stops with an alert.
						found = false;
						for (int k = 0; k < item.options.size(); k++)
						{
							attribute =(Attribute)item.options.elementAt(k);
							if (attribute.value.equals(selectedValue))
							{
								found = true;
								selection =((Attribute) item.options.elementAt(k)).name;
								body.append(replaceToken(item.template, item.token, selection));
								body.append(block.lineSeparator);
								break;
							}
						}
						if (!found)
						{
							AppConfig.showAlert(null, AppConfig.strings[80], 2, null, null, null, null, false, false);
							return;
						}
						break;

					case 9: // photo
					{
						// Without a photo the item is skipped; with one, its encoded bytes fill
						// the template and the request becomes multipart.
						if (null == photoText){
							continue;
						}
						selection = null != photoText ? photoText : "";
						body.append(replaceToken(item.template, item.token, selection));
						body.append(block.lineSeparator);
						multipart = true;
						photoText = "";
						break;
					}
					case 4: // fixed body of the selected field
						// The selected field's fixed body is appended as a line.
						body.append(selectedField.body);
						body.append(block.lineSeparator);
						break;
					}
				}
				String text;
				
				// Drops the final separator: with "&", "a=1&b=2&" becomes "a=1&b=2".
				if ((text = body.toString()).endsWith(block.lineSeparator))
				{
					text = text.substring(0, text.length() - block.lineSeparator.length());
				}
				if (sender != null)
				{
					// For GET the text fills the field's URL template; otherwise it fills the body
					// template, which is sent to the field's URL.
					if (null != selectedField.method &&
						selectedField.method.equals("GET"))
					{
						String finalUrl = replaceToken(selectedField.url, selectedField.token, text);
						sender.send(finalUrl, null);
					}
					else{
					String finalBody = replaceToken(selectedField.body, selectedField.token, text);
					sender.send(selectedField.url, finalBody);
					}
				}
				else
				{
					// Without a sender, the filled body template is sent according to the field's
					// kind.
					String finalBody = replaceToken(selectedField.body, selectedField.token, text);
					dispatchRequest(finalBody);
				}
			}
			else
			{
				FormLauncher.close(block);
				AppConfig.showScreen(homeScreen);
			}
		} 
		else if (selectedField.kind != null)
		{
			dispatchRequest(body.append(selectedField.body).toString());
		}
		else
		{
			FormLauncher.close(block);
			AppConfig.showScreen(homeScreen);
		}
	}

	/**
	 * Sends by selectedField.kind: "sendSMS" starts an SMS task thread, "http" queues a type 2
	 * POST whose reply comes to onResponse, and any other kind is run as a script.
	 */
	private void dispatchRequest(String body)
	{
		if (selectedField.kind.equals("sendSMS"))
		{
			AppConfig.showScreen(homeScreen);
			(new Thread(new SmsHttpTask(selectedField.url, body, true, this, null))).start();
		}
		else if (selectedField.kind.equals("http"))
		{
			// A relative URL is prefixed with baseUrl and stored back in the field, so a later
			// send already begins with "http" and is not prefixed again.
			if (!selectedField.url.startsWith("http"))
			{
				selectedField.url = AppConfig.baseUrl + selectedField.url;
			}
			AppConfig.showScreen(homeScreen);
			// Home is shown first and the waiting alert on top, carrying sendCommand to dismiss
			// it.
			AppConfig.showAlert(null, null == selectedField.waitMessage ? "Posting data, please wait..." : selectedField.waitMessage, 1, sendCommand, null, this, null, false, false);
			HttpRequest httpRequest = new HttpRequest(2, selectedField.url, "POST", body, 1, this, true);
			if(multipart)
			{
				httpRequest.contentType = "multipart/form-data";
			}
			HttpClient.getInstance().enqueue(httpRequest);
		}
		else
		{
			ScriptRunner.run(selectedField.kind);
		}
	}

	/**
	 * A positive result shows the field's prompt with posCommand and closes the block; a negative
	 * one shows the failure alert, leading back to homeScreen.
	 */
	public final void confirmSend(boolean positive)
	{
		if (positive)
		{
			AppConfig.showAlert(null, selectedField.prompt, 1, null, posCommand, this, null, false, false);
			FormLauncher.close(block);
		} 
		else
		{
			AppConfig.showAlert(null, AppConfig.strings[82], 2, null, null, this, homeScreen, false, false);
		}
	}

	/**
	 * Replaces every occurrence of token in text. For example, replaceToken("a=$v&b=$v", "$v", "7")
	 * gives "a=7&b=7". Scanning resumes after each match in text, so the inserted text is never
	 * rescanned. A null or empty token or replacement returns text unchanged.
	 */
	public static String replaceToken(String text, String token, String replacement)
	{
		if (token == null || token.equals("") || replacement == null || replacement.equals(""))
		{
			return text;
		}
		StringBuffer sb = new StringBuffer();
		int i = 0;
		int j = 0;
		// j marks the end of the last match, so each pass copies the text between matches and then
		// the replacement.
		for (; (i = text.indexOf(token, j)) >= 0; j = i + token.length())
		{
			sb.append(text.substring(j, i));
			sb.append(replacement);
		}
		// The rest after the last match is copied unchanged.
		sb.append(text.substring(j));
		return sb.toString();
	}

	/**
	 * Errors are passed to the app-wide handler without changes to this form.
	 */
	public final void onError(Exception exception, HttpRequest request)
	{
		AppConfig.handleError(exception, request);
	}

	public final void onItemSelected(Component c)
	{
		// Text items and stepping grid cells submit on their own only when there is exactly one
		// "pos" field to submit with.
		if (c instanceof WrappedTextItem ||
			(c instanceof ImageTextItem && ((ImageTextItem)c).stepsThroughRows))
		{
			int posCount = 0;
			int firstPosIndex = -1;
			for (int i = 0;i < block.fields.size ();i++)
			{
				FormField formField =(FormField)block.fields.elementAt(i);
				if (formField.type.equals("pos"))
				{
					posCount++;
					if (firstPosIndex == -1)
					{
						firstPosIndex = i;
					}
				}
			}
			// Selecting a text or stepping grid item submits directly only when exactly one "pos"
			// field exists.
			if (posCount == 1)
			{
				FormField field =(FormField)block.fields.elementAt(firstPosIndex);
				onCommand(new TreeNode(field.label, null, null, Command.OK, 1));
			}
		}
		else if (c instanceof EditableCell)
		{
			EditableCell cell =(EditableCell)c;
			// A cell whose text equals a field label acts as that field's command, as with the pos
			// cell from buildForm.
			for (int i = 0;i < block.fields.size ();i++)
			{
				FormField formField =(FormField)block.fields.elementAt(i);
				if (formField.label.equals(cell.getText()))
				{
					onCommand(new TreeNode(formField.label, null, null, Command.OK, 1));
					return;
				}
			}
			if(cell == galleryItem) 
			{
				SelectionState gallery = new SelectionState();
				gallery.owner = this;
				try
				{
					// If opening the gallery throws, the failure alert is shown through
					// onFileLoaded.
					gallery.open();
				}
				catch (Exception ex)
				{
					onFileLoaded(null, true, null);
				}
			}
			else if(cell == captureItem)
			{
				// The camera screen keeps a back reference, and the result comes back through
				// onImageCaptured.
				cameraScreen = new MediaCaptureScreen();
				cameraScreen.form = this;
				cameraScreen.startPlayer();
			}
			else
			{
				// Any other cell is taken as a text input's button; its template is filled with
				// that input's text.
				FormItem item = null;
				StringBuffer body = new StringBuffer("");
				for (int i = 0; i < block.formItems.size(); i ++)
				{
					item = (FormItem)block.formItems.elementAt(i);
					if (item.type == 3)
					{
						// Matches the button cell to its text input through the index stored in
						// tag by buildForm. The input is read two before the cell, where
						// it stays when a photo placed above moves both.
						if (item.index == cell.tag)
						{
							String text = ((InputItem)getItem(indexOfItem(cell) - 2)).getText();
							body.append(replaceToken(item.button.template, item.button.token, text));
							break;
						}
					}
				}
				// Uses the form item where the loop stopped: GET fills the button's URL template,
				// other methods post the body to the button's URL.
				if (sender != null)
				{
					if (item.button.method.equals("GET"))
					{
						String finalUrl = replaceToken(item.button.url, item.button.token, body.toString());
						sender.send(finalUrl, null);
					}
					else
					{
						sender.send(item.button.url, body.toString());
					}
				}
				else
				{
					// Without a sender the button posts to its own destination.
					selectedField = new FormField();
					selectedField.kind = "http";
					selectedField.url = item.button.url;
					dispatchRequest(body.toString());
				}
			}
		}
	}

	
    ///////////////////////////////////////////////////////////////////////////
    // Callback methods
    ///////////////////////////////////////////////////////////////////////////

    /*
     * image interface
     */
    public final Image imageFor(String imageUrl) {
    	// Always returns null.
    	return null;
    }

            /**
     * FormScreen Displays the captured image.
     */
    public final synchronized void onImageCaptured(byte[] rawData, boolean isError, String errorMessage) {
        if(cameraScreen != null) {
           cameraScreen = null;
        }
		
        // Without data the form is shown again; the alert with retryCommand appears only when
        // isError is set, and restoreState runs either way.
        if (rawData == null)
        {
            DisplayHost.getInstance().show(this);
            if (isError){
				String message = null != errorMessage ? errorMessage : "Unable to capture image.!!!";
				MessageAlert infoScreen = new MessageAlert(null, message, 1);
				infoScreen.addNode(retryCommand);
				infoScreen.owner = this;
				AppConfig.showScreen(infoScreen);
			}
			restoreState();
			return;
		}
		try
		{
			// Undecodable image data throws here, before photoText is set, and ends as a failed
			// capture.
			Image image = Image.createImage(rawData, 0, rawData.length);
			// The raw captured bytes are encoded for sending, while the decoded image is only
			// displayed.
			photoText = ImageDataDecoder.encode(rawData);
			capturedImage = new ImageTextItem(image,false,null,ImageTextItem.IMAGE_TYPE,false,null);
			showCapturedImage();
		} 
		catch(Exception ex){
			onImageCaptured(null, true, null);
			return;
		}
        DisplayHost.getInstance().show(this);    
		restoreState();
	}
	
	// Replaces the previously shown image, or places it just before the capture item (without
	// one, just before the gallery item).
	private void showCapturedImage(){
		try{
			if(imageIndex != -1){
				removeItem(imageIndex);
			} 
			else{
				// With the capture cell at 6, imageIndex becomes 5: the image goes before the
				// spacer above the cell, and later captures remove and reinsert at 5. Exceptions
				// here are ignored.
				imageIndex = captureIndex != -1 ? captureIndex -1 : items.indexOf(galleryItem);
			}
			insertItem(capturedImage,imageIndex);
		}
		catch(Exception ex){
			
		}
	}
    /**
     * Does the same as onImageCaptured for a gallery file, but shows a notice while it works and
     * scales the image to half the screen width, for example 120 on a 240-pixel display.
     */
    public final synchronized void onFileLoaded(byte[] rawData, boolean isError, String errorMessage) {
        
        if (rawData == null)
        {
            DisplayHost.getInstance().show(this);
			
            if (isError){
				String message = null != errorMessage ? errorMessage : "Unable to accses file images.!!!";
				MessageAlert infoScreen = new MessageAlert(null, message, 1);
				infoScreen.addNode(retryCommand);
				infoScreen.owner = this;
				AppConfig.showScreen(infoScreen);
			}
			restoreState();
			return;
		}
		try
		{
			DisplayHost.getInstance().show(this);
			// A temporary view with a progress line stays up while decoding and scaling, and this
			// form is shown again afterwards.
			ScrollListView box = new ScrollListView("");
			box.addItem(new WrappedTextItem("Adding your choice....", 0xff000000, false));
			DisplayHost.getInstance().show(box);		
			Image image = Image.createImage(rawData, 0, rawData.length);
			int halfWidth = DisplayHost.getInstance().getWidth()>>1;
			image = ImageUtil.scale(image, halfWidth, -1);
			// The original file bytes are encoded, not the scaled image.
			photoText = ImageDataDecoder.encode(rawData);
			capturedImage = new ImageTextItem(image,false,null,ImageTextItem.IMAGE_TYPE,false,null);
			showCapturedImage();
		} 
		catch(Exception ex){
			// Any decode or scale failure ends in the same failure alert as a missing file.
			onFileLoaded(null, true, null);
			return;
		}
        DisplayHost.getInstance().show(this);    
		restoreState();
	}				
}
