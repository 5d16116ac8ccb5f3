/*
 * Defines a cocos2d menu button that builds its three images from a ButtonType, adds an optional
 * shadowed label plus lock and cleared overlays, and animates itself on and off screen. Each item
 * keeps an ItemState and a rest position (anchor). The intro and outro methods start a fade or
 * slide, then schedule introDone or outroDone 0.5 s after the delay to settle position,
 * visibility, opacity and the enabled flag. The accessible flag gates every touch callback and
 * blocks enabling. Static helpers fade, slide and slideY move any node, and showPlank/hidePlank
 * use them for a title plank.
 */
package com.lorroza.badapples.ui;

import com.lorroza.badapples.game.objects.ASprite;
import com.lorroza.badapples.utils.Utils;
import com.lorroza.badapples.utils.sounds.SoundManager;

import org.cocos2d.actions.ease.CCEaseSineIn;
import org.cocos2d.actions.ease.CCEaseSineOut;
import org.cocos2d.actions.instant.CCHide;
import org.cocos2d.actions.interval.CCDelayTime;
import org.cocos2d.actions.interval.CCFadeTo;
import org.cocos2d.actions.interval.CCIntervalAction;
import org.cocos2d.actions.interval.CCMoveBy;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.menus.CCMenuItemImage;
import org.cocos2d.nodes.CCLabel;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.ccColor3B;

/**
 * Items start hidden, disabled and in STATE_OUT; callers place them, then call an intro method to
 * bring them on screen.
 */
public class BAMenuItem extends CCMenuItemImage
{
  /**
   * Design-space y of the title plank, converted with Utils.getScaledY.
   */
  public static final int TITLE_PLANK_Y = 417;
  
  /**
   * Animation lifecycle: STATE_OUT to STATE_INTRO to STATE_IN via introDone, and STATE_IN to
   * STATE_OUTRO to STATE_OUT via outroDone. The intro and outro methods check it, so a repeated
   * call finishes the current transition at once instead of restarting it.
   */
  public static enum ItemState
  {
    STATE_INTRO,  STATE_IN,  STATE_OUTRO,  STATE_OUT;
    
    private ItemState() {}
  }
  
  /**
   * Keys for getColor; each maps to one fixed RGB triple.
   */
  public static enum ColorType
  {
    STANDARD_COLOR,  HIGHLIGHT_COLOR,  SHADOW_COLOR,  WARNING_COLOR,  DIM_PLANK_COLOR,  DIM_LABEL_COLOR,  CASUAL_COLOR,  CASUAL_SHADOW_COLOR;
    
    private ColorType() {}
  }
  
  /**
   * Chooses the images in itemWithText, the label offset and whether a label is drawn in the
   * constructor, and the press behaviour in selected, unselected and activate.
   */
  public static enum ButtonType
  {
    NORMAL_BUTTON,  PUZZLE_BUTTON,  SETTING_BUTTON,  TIMER_BUTTON,  MENU_BUTTON,  BACK_BUTTON,  PURCHASE_BUTTON,  ARCADE_BUTTON,  POWERUP_BUTTON,  GAME_CENTER_BUTTON,  OPEN_FEINT_BUTTON,  STAT_BUTTON,  PLAY_HAVEN,  SETTING_BUTTON_OP,  SETTING_RESET_BUTTON,  SETTING_CREDITS_BUTTON,  BACK_BUTTON_CREDITS,  HIGHLAND_LEVEL_BUTTON,  TROPICALA_LEVEL_BUTTON,  BRIGHTBOUGH_LEVEL_BUTTON,  LEVEL_BOSS_BUTTON,  VIDEO_BUTTON,  ACHIEVEMENTS_BUTTON,  LEADERS_BUTTON,  FACEBOOK_BUTTON,  TWITTER_BUTTON,  RESUME_BUTTON,  SKIP_BUTTON,  UP_BUTTON,  NEXT_BUTTON,  DOWN_BUTTON;
    
    private ButtonType() {}
  }
  
  /**
   * Used by slideIntroFrom/slideOutroTo for items and by showPlank/hidePlank for the title plank;
   * each caller derives its own signed offset from it.
   */
  public static enum SlideDirection
  {
    SLIDE_RIGHT,  SLIDE_LEFT,  SLIDE_UP,  SLIDE_DOWN;
    
    private SlideDirection() {}
  }
  
  /**
   * Protected so callers go through itemWithText, which supplies base, over and off sprites
   * matching the type. text and size feed the label only, and size is doubled on HD.
   */
  protected BAMenuItem(String text, int size, ButtonType type, CCSprite base, CCSprite over, CCSprite off, CCNode rec, String method)
  {
    super(base, over, off, rec, method);
    this.buttonType = type;
    this.accessible = true;
    this.checked = false;
    this.cleared = false;
    this.state = ItemState.STATE_OUT;
    // HD art is twice the size, so pixel offsets inside the button are multiplied by 2 when
    // Utils.isHD is set.
    int HDmult = Utils.isHD ? 2 : 1;
    
    this.lockOverlay = CCSprite.sprite(Utils.getFileName("Image/Sprites/Buttons/Level Select/btn_ls_locked", "png"));
    // Overlays sit at (38, 38), or (76, 76) on HD, in the item's local space at z 3 above the
    // images; they start hidden and are toggled by setIsAccessible, setIsCleared, selected and
    // unselected.
    this.lockOverlay.setPosition(CGPoint.ccp(HDmult * 38, HDmult * 38));
    this.lockOverlay.setVisible(false);
    addChild(this.lockOverlay, 3);
    
    this.clearedOverlay = CCSprite.sprite(Utils.getFileName("Image/Sprites/Buttons/Level Select/btn_ls_cleared", "png"));
    this.clearedOverlay.setPosition(CGPoint.ccp(HDmult * 38, HDmult * 38));
    this.clearedOverlay.setVisible(false);
    // Cleared overlays are drawn at half opacity (128 of 255).
    this.clearedOverlay.setOpacity(128);
    addChild(this.clearedOverlay, 3);
    
    this.clearedOverlay_big = CCSprite.sprite(Utils.getFileName("Image/Sprites/Buttons/Level Select/btn_ls_cleared_big", "png"));
    this.clearedOverlay_big.setPosition(CGPoint.ccp(HDmult * 38, HDmult * 38));
    this.clearedOverlay_big.setVisible(false);
    this.clearedOverlay_big.setOpacity(128);
    addChild(this.clearedOverlay_big, 3);
    
    // Goes through the override, so this applies the global Utils.getScale() rather than a plain
    // 1.
    setScale(1.0F);
    
    // Default label offset is 27 units (54 on HD) below the top edge of the base image; the type
    // checks below replace one or both parts.
    CGPoint labelOffset = CGPoint.ccp(0.0F, HDmult * -27);
    CCLabel.TextAlignment alignment = CCLabel.TextAlignment.CENTER;
    
    if (this.buttonType == ButtonType.PUZZLE_BUTTON)
      labelOffset.y = Utils.getScaledY(5.0F);
    else if ((this.buttonType == ButtonType.SETTING_BUTTON) || (this.buttonType == ButtonType.TIMER_BUTTON))
    {
      labelOffset.x = Utils.getScaledX(HDmult * 2);
      labelOffset.y = Utils.getScaledY(-20.0F);
      alignment = CCLabel.TextAlignment.CENTER;
    }
    else if (this.buttonType == ButtonType.SETTING_BUTTON_OP)
    {
      // A negative x scale mirrors the whole item at the global scale; the label, a child, is
      // flipped again further down so its text reads normally.
      setScaleX(-Utils.getScale());
      labelOffset.x = Utils.getScaledX(HDmult * 2);
      labelOffset.y = Utils.getScaledY(-20.0F);
      alignment = CCLabel.TextAlignment.CENTER;
    }
    else if ((this.buttonType == ButtonType.SETTING_CREDITS_BUTTON) || (this.buttonType == ButtonType.SETTING_RESET_BUTTON))
    {
      if (this.buttonType == ButtonType.SETTING_CREDITS_BUTTON) {
        labelOffset.x = Utils.getScaledX(10.0F);
      } else {
        labelOffset.x = Utils.getScaledX(0.0F);
      }
      // This y offset is a raw HD-multiplied value, not passed through getScaledY like most other
      // offsets here.
      labelOffset.y = (HDmult * -38);
    }
    else if ((this.buttonType == ButtonType.PURCHASE_BUTTON) || (this.buttonType == ButtonType.ARCADE_BUTTON)) {
      labelOffset.y = Utils.getScaledY(-11.0F);
    } else if ((this.buttonType == ButtonType.HIGHLAND_LEVEL_BUTTON) || (this.buttonType == ButtonType.TROPICALA_LEVEL_BUTTON) || (this.buttonType == ButtonType.BRIGHTBOUGH_LEVEL_BUTTON) || (this.buttonType == ButtonType.LEVEL_BOSS_BUTTON))
    {
      labelOffset.x = 0.0F;
      labelOffset.y = (HDmult * -40);
    }
    if (this.label != null)
    {
      removeChild(this.label, true);
      this.label = null;
    }
    // The listed types never get a label even when text is given, and null text skips it too;
    // label then stays null, which every later label access checks for.
    if ((text != null) && (text != "") && (this.buttonType != ButtonType.MENU_BUTTON) && (this.buttonType != ButtonType.BACK_BUTTON) && (this.buttonType != ButtonType.GAME_CENTER_BUTTON) && (this.buttonType != ButtonType.OPEN_FEINT_BUTTON) && (this.buttonType != ButtonType.ACHIEVEMENTS_BUTTON) && (this.buttonType != ButtonType.LEADERS_BUTTON) && (this.buttonType != ButtonType.FACEBOOK_BUTTON) && (this.buttonType != ButtonType.TWITTER_BUTTON) && (this.buttonType != ButtonType.RESUME_BUTTON) && (this.buttonType != ButtonType.SKIP_BUTTON) && (this.buttonType != ButtonType.UP_BUTTON) && (this.buttonType != ButtonType.NEXT_BUTTON))
    {
      // The label is centred on the base image's width and placed from its top edge. Example:
      // non-HD, default offset (0, -27), base 100x60 gives a label centre of (50, 33). Font size
      // is HDmult x size, colour CASUAL_COLOR, and the over image's size is passed as the label's
      // dimensions.
      this.label = ShadowText.textCasualWithString(text, over.getContentSize(), alignment, getColor(ColorType.CASUAL_COLOR), HDmult * size, CGPoint.ccp(base.getContentSize().width * 0.5F + labelOffset.x, base.getContentSize().height + labelOffset.y));
      this.label.setAnchorPoint(CGPoint.ccp(0.5F, 0.5F));
      // z 100 keeps the label above the images and the overlays at z 3.
      addChild(this.label, 100);
      if (this.buttonType == ButtonType.SETTING_BUTTON_OP) {
        this.label.setScaleX(-1.0F);
      }
    }
    setAnchorPoint(CGPoint.ccp(0.5F, 0.5F));
    // Starts disabled and hidden; an intro makes it visible, and introDone enables it.
    setIsEnabled(false);
    setVisible(false);
    // Sentinel for no rest position yet; checkAnchor replaces it with the current position on the
    // first intro or outro, and setAnchor can set it sooner.
    this.anchor = CGPoint.ccp(-1024.0F, -1024.0F);
  }
  
  /**
   * Maps a ColorType to the fixed RGB triple the UI uses; the default branch returns black.
   */
  public static ccColor3B getColor(ColorType type)
  {
    ccColor3B result;
    switch (type)
    {
    case STANDARD_COLOR: 
      result = ccColor3B.ccc3(254, 248, 214);
      break;
    case HIGHLIGHT_COLOR: 
      result = ccColor3B.ccc3(248, 204, 23);
      break;
    case SHADOW_COLOR: 
      result = ccColor3B.ccc3(0, 0, 0);
      break;
    case WARNING_COLOR: 
      result = ccColor3B.ccc3(248, 24, 23);
      break;
    case DIM_PLANK_COLOR: 
      result = ccColor3B.ccc3(127, 127, 127);
      break;
    case DIM_LABEL_COLOR: 
      result = ccColor3B.ccc3(185, 183, 170);
      break;
    case CASUAL_COLOR: 
      result = ccColor3B.ccc3(243, 243, 222);
      break;
    case CASUAL_SHADOW_COLOR: 
      result = ccColor3B.ccc3(88, 47, 22);
      break;
    default: 
      result = ccColor3B.ccc3(0, 0, 0);
    }
    return result;
  }
  
  /**
   * Runs each time the item joins a running scene, resetting the sound flags and choosing whether
   * presses scale the whole item; only PUZZLE_BUTTON does, the others scale only the label.
   */
  @Override
  public void onEnter()
  {
    super.onEnter();
    this.playTapSound = true;
    this.playClickSound = false;
    if (this.buttonType == ButtonType.PUZZLE_BUTTON) {
      this.useButtonMotion = true;
    } else {
      this.useButtonMotion = false;
    }
  }
  
  /**
   * Picks normal (base), pressed (over) and disabled (off) sprites for the type and passes them to
   * the constructor. Most types use a plain image for base and off and its _big variant for over;
   * PUZZLE_BUTTON uses one image for all three. rec and method go to the superclass as the
   * callback target and method name.
   */
  public static BAMenuItem itemWithText(String text, int size, ButtonType type, CCNode rec, String method)
  {
    CCSprite base = null;
    CCSprite over = null;
    CCSprite off = null;
    
    String buttonPath = "Image/Sprites/Buttons/";
    String levelButtonPath = "Image/Sprites/Buttons/Level Select/";
    String optionsPath = "Image/Sprites/OF_GC/";
    switch (type)
    {
    // These names carry no folder prefix and go to Utils.getFileName as they stand.
    case TIMER_BUTTON: 
      base = CCSprite.sprite(Utils.getFileName("timerButton_inactive", "png"));
      over = CCSprite.sprite(Utils.getFileName("timerButton_inactive_big", "png"));
      off = CCSprite.sprite(Utils.getFileName("timerButton_inactive", "png"));
      break;
    case PURCHASE_BUTTON: 
      base = CCSprite.sprite(Utils.getFileName("purchase_button_small", "png"));
      over = CCSprite.sprite(Utils.getFileName("purchase_button_big", "png"));
      off = CCSprite.sprite(Utils.getFileName("purchase_button_small", "png"));
      break;
    case POWERUP_BUTTON: 
      base = CCSprite.sprite(Utils.getFileName("upgradeButton", "png"));
      over = CCSprite.sprite(Utils.getFileName("upgradeButton_big", "png"));
      off = CCSprite.sprite(Utils.getFileName("upgradeButton", "png"));
      break;
    case ARCADE_BUTTON: 
      base = CCSprite.sprite(Utils.getFileName("purchase_button_small", "png"));
      over = CCSprite.sprite(Utils.getFileName("purchase_button_big", "png"));
      off = CCSprite.sprite(Utils.getFileName("purchase_button_small", "png"));
      break;
    case GAME_CENTER_BUTTON: 
      base = CCSprite.sprite(Utils.getFileName(optionsPath + "optionsGameCenter", "png"));
      over = CCSprite.sprite(Utils.getFileName(optionsPath + "optionsGameCenter_Big", "png"));
      off = CCSprite.sprite(Utils.getFileName(optionsPath + "optionsGameCenter", "png"));
      break;
    case OPEN_FEINT_BUTTON: 
      base = CCSprite.sprite(Utils.getFileName(optionsPath + "optionsOpenFeint", "png"));
      over = CCSprite.sprite(Utils.getFileName(optionsPath + "optionsOpenFeint_Big", "png"));
      off = CCSprite.sprite(Utils.getFileName(optionsPath + "optionsOpenFeint", "png"));
      break;
    case PUZZLE_BUTTON: 
      base = CCSprite.sprite(Utils.getFileName("puzzleSelectButton", "png"));
      over = CCSprite.sprite(Utils.getFileName("puzzleSelectButton", "png"));
      off = CCSprite.sprite(Utils.getFileName("puzzleSelectButton", "png"));
      break;
    case VIDEO_BUTTON: 
      base = CCSprite.sprite(Utils.getFileName(buttonPath + "btn_vid", "png"));
      over = CCSprite.sprite(Utils.getFileName(buttonPath + "btn_vid_big", "png"));
      off = CCSprite.sprite(Utils.getFileName(buttonPath + "btn_vid", "png"));
      break;
    case ACHIEVEMENTS_BUTTON: 
      base = CCSprite.sprite(Utils.getFileName(buttonPath + "btn_ach", "png"));
      over = CCSprite.sprite(Utils.getFileName(buttonPath + "btn_ach_big", "png"));
      off = CCSprite.sprite(Utils.getFileName(buttonPath + "btn_ach", "png"));
      break;
    case LEADERS_BUTTON: 
      base = CCSprite.sprite(Utils.getFileName(buttonPath + "btn_lbs", "png"));
      over = CCSprite.sprite(Utils.getFileName(buttonPath + "btn_lbs_big", "png"));
      off = CCSprite.sprite(Utils.getFileName(buttonPath + "btn_lbs", "png"));
      break;
    case FACEBOOK_BUTTON: 
      base = CCSprite.sprite(Utils.getFileName(buttonPath + "btn_fb", "png"));
      over = CCSprite.sprite(Utils.getFileName(buttonPath + "btn_fb_big", "png"));
      off = CCSprite.sprite(Utils.getFileName(buttonPath + "btn_fb", "png"));
      break;
    case TWITTER_BUTTON: 
      base = CCSprite.sprite(Utils.getFileName(buttonPath + "btn_tw", "png"));
      over = CCSprite.sprite(Utils.getFileName(buttonPath + "btn_tw_big", "png"));
      off = CCSprite.sprite(Utils.getFileName(buttonPath + "btn_tw", "png"));
      break;
    case RESUME_BUTTON: 
      base = CCSprite.sprite(Utils.getFileName(buttonPath + "btn_rs", "png"));
      over = CCSprite.sprite(Utils.getFileName(buttonPath + "btn_rs_big", "png"));
      off = CCSprite.sprite(Utils.getFileName(buttonPath + "btn_rs", "png"));
      break;
    case SKIP_BUTTON: 
      base = CCSprite.sprite(Utils.getFileName(buttonPath + "btn_skp", "png"));
      over = CCSprite.sprite(Utils.getFileName(buttonPath + "btn_skp_big", "png"));
      off = CCSprite.sprite(Utils.getFileName(buttonPath + "btn_skp", "png"));
      break;
    case PLAY_HAVEN: 
      base = CCSprite.sprite(Utils.getFileName(buttonPath + "btn_ph_mm", "png"));
      over = CCSprite.sprite(Utils.getFileName(buttonPath + "btn_ph_mm_big", "png"));
      off = CCSprite.sprite(Utils.getFileName(buttonPath + "btn_ph_mm", "png"));
      break;
    case SETTING_BUTTON: 
      base = CCSprite.sprite(Utils.getFileName(buttonPath + "btn_tog_off", "png"));
      over = CCSprite.sprite(Utils.getFileName(buttonPath + "btn_tog_off_big", "png"));
      off = CCSprite.sprite(Utils.getFileName(buttonPath + "btn_tog_off", "png"));
      break;
    case SETTING_BUTTON_OP: 
      base = CCSprite.sprite(Utils.getFileName(buttonPath + "btn_tog_off", "png"));
      over = CCSprite.sprite(Utils.getFileName(buttonPath + "btn_tog_off_big", "png"));
      off = CCSprite.sprite(Utils.getFileName(buttonPath + "btn_tog_off", "png"));
      break;
    case SETTING_CREDITS_BUTTON: 
      base = CCSprite.sprite(Utils.getFileName(buttonPath + "btn_op_cred", "png"));
      over = CCSprite.sprite(Utils.getFileName(buttonPath + "btn_op_cred_big", "png"));
      off = CCSprite.sprite(Utils.getFileName(buttonPath + "btn_op_cred", "png"));
      break;
    case SETTING_RESET_BUTTON: 
      base = CCSprite.sprite(Utils.getFileName(buttonPath + "btn_op_reset", "png"));
      // Only the reset button's base image gets a bottom-left anchor; over and off keep their
      // default anchor.
      base.setAnchorPoint(CGPoint.zero());
      over = CCSprite.sprite(Utils.getFileName(buttonPath + "btn_op_reset_big", "png"));
      off = CCSprite.sprite(Utils.getFileName(buttonPath + "btn_op_reset", "png"));
      break;
    case MENU_BUTTON: 
      base = CCSprite.sprite(Utils.getFileName(buttonPath + "menuOptionsButton", "png"));
      over = CCSprite.sprite(Utils.getFileName(buttonPath + "menuOptionsButton_Big", "png"));
      off = CCSprite.sprite(Utils.getFileName(buttonPath + "menuOptionsButton", "png"));
      break;
    case BACK_BUTTON: 
      base = CCSprite.sprite(Utils.getFileName(buttonPath + "btn_bck", "png"));
      over = CCSprite.sprite(Utils.getFileName(buttonPath + "btn_bck_big", "png"));
      off = CCSprite.sprite(Utils.getFileName(buttonPath + "btn_bck", "png"));
      break;
    case HIGHLAND_LEVEL_BUTTON: 
      base = CCSprite.sprite(Utils.getFileName(levelButtonPath + "btn_acr_ls", "png"));
      over = CCSprite.sprite(Utils.getFileName(levelButtonPath + "btn_acr_ls_big", "png"));
      off = CCSprite.sprite(Utils.getFileName(levelButtonPath + "btn_acr_ls", "png"));
      break;
    case TROPICALA_LEVEL_BUTTON: 
      base = CCSprite.sprite(Utils.getFileName(levelButtonPath + "btn_trp_ls", "png"));
      over = CCSprite.sprite(Utils.getFileName(levelButtonPath + "btn_trp_ls_big", "png"));
      off = CCSprite.sprite(Utils.getFileName(levelButtonPath + "btn_trp_ls", "png"));
      break;
    case BRIGHTBOUGH_LEVEL_BUTTON: 
      base = CCSprite.sprite(Utils.getFileName(levelButtonPath + "btn_bri_ls", "png"));
      over = CCSprite.sprite(Utils.getFileName(levelButtonPath + "btn_bri_ls_big", "png"));
      off = CCSprite.sprite(Utils.getFileName(levelButtonPath + "btn_bri_ls", "png"));
      break;
    case LEVEL_BOSS_BUTTON: 
      base = CCSprite.sprite(Utils.getFileName(levelButtonPath + "btn_bs", "png"));
      over = CCSprite.sprite(Utils.getFileName(levelButtonPath + "btn_bs_big", "png"));
      off = CCSprite.sprite(Utils.getFileName(levelButtonPath + "btn_bs", "png"));
      break;
    case UP_BUTTON: 
      base = CCSprite.sprite(Utils.getFileName(buttonPath + "btn_up", "png"));
      over = CCSprite.sprite(Utils.getFileName(buttonPath + "btn_up_big", "png"));
      off = CCSprite.sprite(Utils.getFileName(buttonPath + "btn_up", "png"));
      break;
    case NEXT_BUTTON: 
      base = CCSprite.sprite(Utils.getFileName(buttonPath + "btn_nxt", "png"));
      over = CCSprite.sprite(Utils.getFileName(buttonPath + "btn_nxt_big", "png"));
      off = CCSprite.sprite(Utils.getFileName(buttonPath + "btn_nxt", "png"));
      break;
    case DOWN_BUTTON: 
      base = CCSprite.sprite(Utils.getFileName(buttonPath + "btn_dwn", "png"));
      over = CCSprite.sprite(Utils.getFileName(buttonPath + "btn_dwn_big", "png"));
      off = CCSprite.sprite(Utils.getFileName(buttonPath + "btn_dwn", "png"));
      break;
    // Reached by NORMAL_BUTTON, STAT_BUTTON and BACK_BUTTON_CREDITS, which share the wood images.
    default: 
      base = CCSprite.sprite(Utils.getFileName(buttonPath + "btn_wood", "png"));
      over = CCSprite.sprite(Utils.getFileName(buttonPath + "btn_wood_big", "png"));
      off = CCSprite.sprite(Utils.getFileName(buttonPath + "btn_wood", "png"));
    }
    return new BAMenuItem(text, size, type, base, over, off, rec, method);
  }
  
  /**
   * Every scale set through this method is relative to the device scale: setScale(1.15F) with a
   * global scale of 2 gives 2.3. Calls that set only scaleX or scaleY bypass it.
   */
  @Override
  public void setScale(float scale)
  {
    super.setScale(Utils.getScale() * scale);
  }
  
  /**
   * Does nothing for items created without a label.
   */
  public void setLabelText(String text)
  {
    if (this.label != null) {
      this.label.setString(text);
    }
  }
  
  /**
   * Only the two setting types react; others keep checked unchanged. The call rebuilds all three
   * image slots with the on or off toggle art, each using aliased texture filtering.
   */
  public void setIsChecked(boolean isChecked)
  {
    if ((this.buttonType == ButtonType.SETTING_BUTTON) || (this.buttonType == ButtonType.SETTING_BUTTON_OP))
    {
      this.checked = isChecked;
      if (this.checked)
      {
        CCSprite temp = CCSprite.sprite(Utils.getFileName("Image/Sprites/Buttons/btn_tog_on", "png"));
        temp.getTexture().setAliasTexParameters();
        this.normalImage_ = temp;
        temp = CCSprite.sprite(Utils.getFileName("Image/Sprites/Buttons/btn_tog_on_big", "png"));
        temp.getTexture().setAliasTexParameters();
        this.selectedImage_ = temp;
        temp = CCSprite.sprite(Utils.getFileName("Image/Sprites/Buttons/btn_tog_on", "png"));
        temp.getTexture().setAliasTexParameters();
        this.disabledImage_ = temp;
        // The mirrored variant flips its new images at the global scale and shifts them by a
        // scaled 230 on x, since freshly created sprites start unmirrored at the origin.
        if (this.buttonType == ButtonType.SETTING_BUTTON_OP)
        {
          this.normalImage_.setScaleX(-Utils.getScale());
          this.normalImage_.setPosition(Utils.getScaledCGPoint(230.0F, 0.0F));
          this.selectedImage_.setScaleX(-Utils.getScale());
          this.selectedImage_.setPosition(Utils.getScaledCGPoint(230.0F, 0.0F));
          this.disabledImage_.setScaleX(-Utils.getScale());
          this.disabledImage_.setPosition(Utils.getScaledCGPoint(230.0F, 0.0F));
          if (this.label != null) {
            this.label.setScaleX(-1.0F);
          }
        }
      }
      else
      {
        CCSprite temp = CCSprite.sprite(Utils.getFileName("Image/Sprites/Buttons/btn_tog_off", "png"));
        temp.getTexture().setAliasTexParameters();
        this.normalImage_ = temp;
        temp = CCSprite.sprite(Utils.getFileName("Image/Sprites/Buttons/btn_tog_off_big", "png"));
        temp.getTexture().setAliasTexParameters();
        this.selectedImage_ = temp;
        temp = CCSprite.sprite(Utils.getFileName("Image/Sprites/Buttons/btn_tog_off", "png"));
        temp.getTexture().setAliasTexParameters();
        this.disabledImage_ = temp;
        if (this.buttonType == ButtonType.SETTING_BUTTON_OP)
        {
          this.normalImage_.setScaleX(-Utils.getScale());
          this.normalImage_.setPosition(Utils.getScaledCGPoint(230.0F, 0.0F));
          this.selectedImage_.setScaleX(-Utils.getScale());
          this.selectedImage_.setPosition(Utils.getScaledCGPoint(230.0F, 0.0F));
          this.disabledImage_.setScaleX(-Utils.getScale());
          this.disabledImage_.setPosition(Utils.getScaledCGPoint(230.0F, 0.0F));
          if ((this.buttonType == ButtonType.SETTING_BUTTON_OP) && (this.label != null)) {
            this.label.setScaleX(-1.0F);
          }
        }
      }
    }
  }
  
  /**
   * Fades the item and its label to opacity 0 over 0.5 s after delay, then outroDone hides and
   * parks it. A call while already leaving or gone skips the fade and calls outroDone at once.
   */
  public void fadeOutroWithDelay(float delay)
  {
    checkAnchor();
    if ((this.state == ItemState.STATE_OUT) || (this.state == ItemState.STATE_OUTRO))
    {
      outroDone(0.0F);
    }
    else
    {
      this.state = ItemState.STATE_OUTRO;
      
      // Disabled before the fade so the item cannot be tapped while leaving; pending intro and
      // outro callbacks are cancelled so an earlier schedule cannot fire mid-fade.
      setIsEnabled(false);
      unschedule("introDone");
      unschedule("outroDone");
      
      CCIntervalAction delayAction = CCDelayTime.action(delay);
      CCIntervalAction fader = CCFadeTo.action(0.5F, 0);
      CCIntervalAction easeOut = CCEaseSineIn.action(fader);
      if (delay == 0.0F)
      {
        runAction(easeOut);
        if (this.label != null) {
          // The label runs its own copy because a cocos2d action instance drives one target at a
          // time.
          this.label.runAction(easeOut.copy());
        }
      }
      else
      {
        CCSequence sequence = CCSequence.actions(delayAction, easeOut);
        runAction(sequence);
        if (this.label != null) {
          this.label.runAction(sequence.copy());
        }
      }
      // Fires when the fade ends: delay 0.3 puts outroDone at 0.8 s.
      schedule("outroDone", delay + 0.5F);
    }
  }
  
  /**
   * Ends the outro without animation, after delay, or at once when delay is 0 or negative. It
   * skips the state check and leaves the enabled flag to the caller.
   */
  public void noOutroWithDelay(float delay)
  {
    checkAnchor();
    if (delay > 0.0F) {
      schedule("outroDone", delay);
    } else {
      outroDone(0.0F);
    }
  }
  
  @Override
  public void setIsEnabled(boolean isEnabled)
  {
    // Disabling always goes through; enabling is refused while the item is inaccessible, so a
    // locked item stays untappable even when introDone or a caller asks to enable it.
    if ((isEnabled) && (!this.accessible)) {
      return;
    }
    super.setIsEnabled(isEnabled);
  }
  
  /**
   * Press feedback when a touch goes down on the item. Inaccessible items ignore it entirely,
   * including the superclass switch to the over image; disabled items skip the sound and scaling
   * but still reach super.selected().
   */
  @Override
  public void selected()
  {
    if (!this.accessible) {
      return;
    }
    if (this.isEnabled_)
    {
      if (this.playTapSound) {
        playRandomClick();
      }
      if (this.buttonType == ButtonType.SETTING_BUTTON_OP)
      {
        if (this.label != null)
        {
          // x is negated so the label stays readable inside the mirrored item.
          this.label.setScaleY(1.15F);
          this.label.setScaleX(-1.15F);
        }
        if (this.useButtonMotion) {
          setScale(1.15F);
        }
      }
      else if ((this.buttonType == ButtonType.HIGHLAND_LEVEL_BUTTON) || (this.buttonType == ButtonType.BRIGHTBOUGH_LEVEL_BUTTON) || (this.buttonType == ButtonType.TROPICALA_LEVEL_BUTTON) || (this.buttonType == ButtonType.LEVEL_BOSS_BUTTON))
      {
        if (this.label != null) {
          this.label.setScale(1.15F);
        }
        if ((this.clearedOverlay != null) && (this.clearedOverlay_big != null) && (this.cleared))
        {
          // Swaps to the large cleared overlay to match the enlarged over image; only done when
          // cleared, so a hidden overlay is never shown by a press.
          this.clearedOverlay.setVisible(false);
          this.clearedOverlay_big.setVisible(true);
        }
        if (this.useButtonMotion) {
          setScale(1.15F);
        }
      }
      else if ((this.buttonType == ButtonType.SETTING_CREDITS_BUTTON) || (this.buttonType == ButtonType.SETTING_RESET_BUTTON))
      {
        if (this.label != null)
        {
          this.label.setScale(1.15F);
          if (this.buttonType == ButtonType.SETTING_CREDITS_BUTTON) {
            // While pressed, the credits label moves left by a scaled 10 and the reset label right
            // by 10; unselected applies the opposite shift, so the two calls must stay paired or
            // the label drifts.
            this.label.setPosition(CGPoint.ccpSub(this.label.getPosition(), Utils.getScaledCGPoint(10.0F, 0.0F)));
          } else {
            this.label.setPosition(CGPoint.ccpSub(this.label.getPosition(), Utils.getScaledCGPoint(-10.0F, 0.0F)));
          }
        }
        if (this.useButtonMotion) {
          setScale(1.15F);
        }
      }
      else
      {
        if (this.label != null) {
          this.label.setScale(1.15F);
        }
        if (this.useButtonMotion) {
          setScale(1.15F);
        }
      }
    }
    super.selected();
  }
  
  /**
   * Undoes selected. The mirrored setting label falls into the generic branch, which resets its
   * scale to 1, so its x flip is restored after the enabled check.
   */
  @Override
  public void unselected()
  {
    if (!this.accessible) {
      return;
    }
    if (this.isEnabled_)
    {
      if ((this.buttonType == ButtonType.HIGHLAND_LEVEL_BUTTON) || (this.buttonType == ButtonType.BRIGHTBOUGH_LEVEL_BUTTON) || (this.buttonType == ButtonType.TROPICALA_LEVEL_BUTTON) || (this.buttonType == ButtonType.LEVEL_BOSS_BUTTON))
      {
        if (this.label != null) {
          this.label.setScale(1.0F);
        }
        if ((this.clearedOverlay != null) && (this.clearedOverlay_big != null) && (this.cleared))
        {
          this.clearedOverlay.setVisible(true);
          this.clearedOverlay_big.setVisible(false);
        }
        if (this.useButtonMotion) {
          setScale(1.0F);
        }
      }
      else if ((this.buttonType == ButtonType.SETTING_CREDITS_BUTTON) || (this.buttonType == ButtonType.SETTING_RESET_BUTTON))
      {
        if (this.label != null)
        {
          this.label.setScale(1.0F);
          if (this.buttonType == ButtonType.SETTING_CREDITS_BUTTON) {
            this.label.setPosition(CGPoint.ccpAdd(this.label.getPosition(), Utils.getScaledCGPoint(10.0F, 0.0F)));
          } else {
            this.label.setPosition(CGPoint.ccpAdd(this.label.getPosition(), Utils.getScaledCGPoint(-10.0F, 0.0F)));
          }
        }
        if (this.useButtonMotion) {
          setScale(1.0F);
        }
      }
      else
      {
        if (this.label != null) {
          this.label.setScale(1.0F);
        }
        if (this.useButtonMotion) {
          setScale(1.0F);
        }
      }
    }
    if ((this.buttonType == ButtonType.SETTING_BUTTON_OP) && (this.label != null)) {
      this.label.setScaleX(-1.0F);
    }
    super.unselected();
  }
  
  /**
   * Runs when a press is released on the item. For the two setting types the checked flag and
   * images change before super.activate() runs the target's method; TIMER_BUTTON also calls
   * setIsChecked, which ignores that type.
   */
  @Override
  public void activate()
  {
    if (!this.accessible) {
      return;
    }
    if ((this.isEnabled_) && ((this.buttonType == ButtonType.SETTING_BUTTON) || (this.buttonType == ButtonType.TIMER_BUTTON) || (this.buttonType == ButtonType.SETTING_BUTTON_OP))) {
      setIsChecked(!this.checked);
    }
    super.activate();
  }
  
  /**
   * Fades the item in at its anchor, opacity 0 to 255 over 0.5 s after delay, then introDone
   * enables it. If already in or entering, it jumps straight to the final state.
   */
  public void fadeIntroWithDelay(float delay)
  {
    checkAnchor();
    if ((this.state == ItemState.STATE_IN) || (this.state == ItemState.STATE_INTRO))
    {
      introDone(0.0F);
    }
    else
    {
      this.state = ItemState.STATE_INTRO;
      
      // Made visible at opacity 0 so the fade starts transparent; stopAllActions cancels any slide
      // or fade still running, and the item snaps to its anchor before fading.
      setVisible(true);
      if (this.label != null) {
        this.label.setOpacity(0);
      }
      setOpacity(0);
      setIsEnabled(false);
      stopAllActions();
      setPosition(this.anchor);
      unschedule("introDone");
      unschedule("outroDone");
      
      CCIntervalAction delayAction = CCDelayTime.action(delay);
      CCIntervalAction fader = CCFadeTo.action(0.5F, 255);
      CCIntervalAction easeIn = CCEaseSineOut.action(fader);
      if (delay == 0.0F)
      {
        runAction(easeIn);
        if (this.label != null) {
          this.label.runAction(easeIn.copy());
        }
      }
      else
      {
        CCSequence sequence = CCSequence.actions(delayAction, easeIn);
        runAction(sequence);
        if (this.label != null) {
          this.label.runAction(sequence.copy());
        }
      }
      schedule("introDone", delay + 0.5F);
    }
  }
  
  /**
   * Stores the current position as the rest position for intros and as the base of outroDone's
   * parking spot. checkAnchor never overwrites it once set, so an item moved after its first intro
   * or outro needs this call to change where it rests.
   */
  public void setAnchor()
  {
    this.anchor = getPosition();
  }
  
  // (-1024, -1024) marks an anchor that has not been taken yet
  private void checkAnchor()
  {
    // Only the first intro or outro captures the position; later calls keep the stored anchor.
    if ((this.anchor.x == -1024.0F) && (this.anchor.y == -1024.0F)) {
      this.anchor = getPosition();
    }
  }
  
  /**
   * Final step of every intro, scheduled or called directly; dt is ignored. It unschedules itself
   * so it fires once, then forces position, visibility and full opacity in case the animation was
   * cut short.
   */
  public void introDone(float dt)
  {
    unschedule("introDone");
    
    setPosition(this.anchor);
    setVisible(true);
    setOpacity(255);
    if (this.label != null) {
      this.label.setOpacity(255);
    }
    // Stops the finished fade or slide so nothing moves the item off its anchor afterwards.
    stopAllActions();
    
    // Enables only accessible items; a locked item stays disabled.
    setIsEnabled(this.accessible);
    
    this.state = ItemState.STATE_IN;
  }
  
  /**
   * Plays SoundManager.SFX_TAP with 0.01F as the second argument; selected calls it while
   * playTapSound is true.
   */
  public static void playRandomClick()
  {
    SoundManager.playSoundEffect(SoundManager.SFX_TAP, 0.01F);
  }
  
  /**
   * Fades any sprite from startOpacity to endOpacity with sine-in easing after delay. Duration 0
   * sets endOpacity at once and ignores delay and startOpacity. stopAllActions runs first, so an
   * earlier fade or move on that sprite is cancelled.
   */
  public static void fade(CCSprite sprite, int startOpacity, int endOpacity, float duration, float delay)
  {
    sprite.setVisible(true);
    sprite.stopAllActions();
    if (duration == 0.0F) {
      sprite.setOpacity(endOpacity);
    } else {
      sprite.setOpacity(startOpacity);
      CCIntervalAction delayAction = CCDelayTime.action(delay);
      CCIntervalAction easeIn = CCEaseSineIn.action(CCFadeTo.action(duration, endOpacity));
      if (delay == 0.0F) {
        sprite.runAction(easeIn);
      } else {
        sprite.runAction(CCSequence.actions(delayAction, easeIn));
      }
    }
  }
  
  /**
   * Horizontal slide that leaves the node visible at the end.
   */
  public static void slide(CCNode node, CGPoint startPos, float startVal, int offset, float duration, float delay)
  {
    slide(node, startPos, startVal, offset, duration, delay, false);
  }
  
  /**
   * Moves node horizontally so it ends at x = startVal + offset: it is placed at startPos, then
   * moved by offset + startVal - startPos.x. Example: startPos.x 800, startVal 800, offset -320
   * moves -320 and ends at 480. Duration 0 jumps to startPos.x + offset instead. The move is
   * truncated to an int; replaceVisibility appends CCHide so it ends hidden.
   */
  public static void slide(CCNode node, CGPoint startPos, float startVal, int offset, float duration, float delay, boolean replaceVisibility)
  {
    node.setVisible(true);
    node.stopAllActions();
    if (duration == 0.0F)
    {
      node.setPosition(CGPoint.ccp(startPos.x + offset, startPos.y));
    }
    else
    {
      node.setPosition(startPos);
      
      int totalOffset = (int)(offset + (startVal - node.getPosition().x));
      CCIntervalAction delayAction = CCDelayTime.action(delay);
      CCIntervalAction easeOut = CCEaseSineIn.action(CCMoveBy.action(duration, CGPoint.ccp(totalOffset, 0.0F)));
      CCSequence sequence;
      // When replaceVisibility is set, the slide ends by hiding the node, with or without a delay.
      if (replaceVisibility) {
        sequence = CCSequence.actions(delayAction, easeOut, CCHide.action());
      } else {
        sequence = CCSequence.actions(delayAction, easeOut);
      }
      // With no delay the move runs without a CCDelayTime in front; a requested hide still follows
      // it.
      if (delay == 0.0F) {
        node.runAction(replaceVisibility ? CCSequence.actions(easeOut, CCHide.action()) : easeOut);
      } else {
        node.runAction(sequence);
      }
    }
  }
  
  public static void slideY(CCNode node, CGPoint startPos, float startVal, float offset, float duration, float delay)
  {
    slideY(node, startPos, startVal, offset, duration, delay, false);
  }
  
  /**
   * Vertical counterpart of slide, ending at y = startVal + offset with the move kept as a float.
   * Example: startPos.y 900, startVal 900, offset -480 moves -480 and ends at 420. Duration 0
   * jumps to startPos.y + offset.
   */
  public static void slideY(CCNode node, CGPoint startPos, float startVal, float offset, float duration, float delay, boolean replaceVisibility)
  {
    node.setVisible(true);
    node.stopAllActions();
    if (duration == 0.0F)
    {
      node.setPosition(CGPoint.ccp(startPos.x, startPos.y + offset));
    }
    else
    {
      node.setPosition(startPos);
      
      float totalOffset = offset + (startVal - node.getPosition().y);
      CCIntervalAction delayAction = CCDelayTime.action(delay);
      CCIntervalAction easeOut = CCEaseSineIn.action(CCMoveBy.action(duration, CGPoint.ccp(0.0F, totalOffset)));
      CCSequence sequence;
      if (replaceVisibility) {
        sequence = CCSequence.actions(delayAction, easeOut, CCHide.action());
      } else {
        sequence = CCSequence.actions(delayAction, easeOut);
      }
      if (delay == 0.0F) {
        node.runAction(replaceVisibility ? CCSequence.actions(easeOut, CCHide.action()) : easeOut);
      } else {
        node.runAction(sequence);
      }
    }
  }
  
  /**
   * Creates the title plank with aliased texture filtering and a centred anchor; an optional
   * sprite goes on top at z 1, placed at half its own content size from the plank's bottom-left
   * corner.
   */
  public static ASprite plankWithSprite(CCSprite sprite)
  {
    ASprite plank = ASprite.createWithFile(Utils.getFileName("Image/Sprites/Other/title_plank", "png"));
    plank.getTexture().setAliasTexParameters();
    plank.setAnchorPoint(CGPoint.ccp(0.5F, 0.5F));
    if (sprite != null)
    {
      plank.addChild(sprite, 1);
      sprite.setAnchorPoint(CGPoint.ccp(0.5F, 0.5F));
      sprite.setPosition(CGPoint.ccp(sprite.getContentSize().width * 0.5F, sprite.getContentSize().height * 0.5F));
    }
    return plank;
  }
  
  /**
   * Brings the plank to (centerX, scaled y 417). With useEffect it slides in over 0.5 s after
   * delay from a scaled screen width or height off the named side; without it the plank appears
   * there at once. Null is ignored.
   */
  public static void showPlank(CCSprite plank, SlideDirection direction, boolean useEffect, float delay)
  {
    if (plank != null) {
      if (useEffect) {
        switch (direction)
        {
        case SLIDE_RIGHT: 
          // Starts a scaled width right of centre and moves left by that width, ending at centerX.
          slide(plank, CGPoint.ccp(Utils.getCenterX() + Utils.getScaledWidth(), Utils.getScaledY(TITLE_PLANK_Y)), Utils.getCenterX() + Utils.getScaledWidth(), (int)-Utils.getScaledWidth(), 0.5F, delay);
          break;
        case SLIDE_LEFT: 
          // Starts at -centerX and moves right by the scaled width, ending at x = scaledWidth -
          // centerX.
          slide(plank, CGPoint.ccp(-Utils.getCenterX(), Utils.getScaledY(TITLE_PLANK_Y)), -Utils.getCenterX(), (int)Utils.getScaledWidth(), 0.5F, delay);
          break;
        case SLIDE_UP: 
          // Vertical cases start a scaled height above or below the plank row and end on it; the
          // offset is cast to int before slideY takes it as a float.
          slideY(plank, CGPoint.ccp(Utils.getCenterX(), Utils.getScaledY(TITLE_PLANK_Y) + Utils.getScaledHeight()), Utils.getScaledY(TITLE_PLANK_Y) + Utils.getScaledHeight(), (int)-Utils.getScaledHeight(), 0.5F, delay);
          break;
        case SLIDE_DOWN: 
          slideY(plank, CGPoint.ccp(Utils.getCenterX(), Utils.getScaledY(TITLE_PLANK_Y) - Utils.getScaledHeight()), Utils.getScaledY(TITLE_PLANK_Y) - Utils.getScaledHeight(), (int)Utils.getScaledHeight(), 0.5F, delay);
        }
      } else {
        // Stops any running slide so it cannot move the plank after it is placed.
        plank.stopAllActions();
        plank.setVisible(true);
        plank.setPosition(CGPoint.ccp(Utils.getCenterX(), Utils.getScaledY(TITLE_PLANK_Y)));
      }
    }
  }
  
  /**
   * Slides the item from off-screen onto its anchor over 0.5 s after delay, at full opacity, with
   * offsets of a scaled 320 across or 480 vertically. Example at scale 1 with anchor.x 100:
   * SLIDE_RIGHT gives offset -320, start x 420, and the slide ends at 420 + (-320) = 100.
   */
  public void slideIntroFrom(SlideDirection direction, float delay)
  {
    checkAnchor();
    if ((this.state == ItemState.STATE_IN) || (this.state == ItemState.STATE_INTRO))
    {
      introDone(0.0F);
    }
    else
    {
      int offset = 0;
      switch (direction)
      {
      case SLIDE_RIGHT: 
        offset -= Utils.getScaledVal(320);
        break;
      case SLIDE_LEFT: 
        offset += Utils.getScaledVal(320);
        break;
      case SLIDE_UP: 
        offset -= Utils.getScaledVal(480);
        break;
      case SLIDE_DOWN: 
        offset += Utils.getScaledVal(480);
      }
      this.state = ItemState.STATE_INTRO;
      
      setVisible(true);
      setOpacity(255);
      if (this.label != null) {
        this.label.setOpacity(255);
      }
      setIsEnabled(false);
      stopAllActions();
      unschedule("introDone");
      unschedule("outroDone");
      // startVal equals the start coordinate, so slide and slideY end exactly on the anchor:
      // (anchor - offset) + offset.
      if ((direction == SlideDirection.SLIDE_RIGHT) || (direction == SlideDirection.SLIDE_LEFT)) {
        slide(this, CGPoint.ccp(this.anchor.x - offset, this.anchor.y), this.anchor.x - offset, offset, 0.5F, delay);
      } else {
        slideY(this, CGPoint.ccp(this.anchor.x, this.anchor.y - offset), this.anchor.y - offset, offset, 0.5F, delay);
      }
      // introDone snaps to the anchor and enables the item when the slide should be over.
      schedule("introDone", delay + 0.5F);
    }
  }
  
  /**
   * Slides a visible plank off screen over 0.5 s and hides it at the end; without useEffect it
   * hides at once and parks at (-centerX, scaled y 417). Null or already hidden planks are left
   * alone.
   */
  public static void hidePlank(CCSprite plank, SlideDirection direction, boolean useEffect, float delay)
  {
    if ((plank != null) && (plank.getVisible())) {
      if (useEffect) {
        switch (direction)
        {
        case SLIDE_RIGHT: 
          // The end point ignores the current position: x = centerX plus or minus the scaled
          // width, or y = centerY plus or minus the scaled height, as slide and slideY derive it
          // from startVal.
          slide(plank, plank.getPosition(), Utils.getCenterX(), (int)Utils.getScaledWidth(), 0.5F, delay, true);
          break;
        case SLIDE_LEFT: 
          slide(plank, plank.getPosition(), Utils.getCenterX(), (int)-Utils.getScaledWidth(), 0.5F, delay, true);
          break;
        case SLIDE_UP: 
          slideY(plank, plank.getPosition(), Utils.getCenterY(), (int)-Utils.getScaledHeight(), 0.5F, delay, true);
          break;
        case SLIDE_DOWN: 
          slideY(plank, plank.getPosition(), Utils.getCenterY(), (int)Utils.getScaledHeight(), 0.5F, delay, true);
        }
      } else {
        plank.stopAllActions();
        plank.setVisible(false);
        plank.setPosition(CGPoint.ccp(-Utils.getCenterX(), Utils.getScaledY(TITLE_PLANK_Y)));
      }
    }
  }
  
  /**
   * Turning the highlight off sets STANDARD_COLOR, not the CASUAL_COLOR the constructor gave the
   * label. Items without a label ignore the call.
   */
  public void setIsHighlighted(boolean isHighlighted)
  {
    if (this.label != null) {
      if (isHighlighted) {
        this.label.setColor(getColor(ColorType.HIGHLIGHT_COLOR));
      } else {
        this.label.setColor(getColor(ColorType.STANDARD_COLOR));
      }
    }
  }
  
  /**
   * Final step of every outro; dt is ignored. Hides the item, parks it a scaled 320 right of its
   * anchor whatever the slide direction, and marks it STATE_OUT; the enabled flag is left as it
   * is.
   */
  public void outroDone(float dt)
  {
    unschedule("outroDone");
    
    stopAllActions();
    setVisible(false);
    setPosition(CGPoint.ccp(this.anchor.x + Utils.getScaledVal(320), this.anchor.y));
    
    this.state = ItemState.STATE_OUT;
  }
  
  /**
   * Switches all three images to anti-aliased texture filtering; instanceof also skips null images
   * and any non-sprite node.
   */
  public void setAntiAliasTexParameters()
  {
    if ((this.normalImage_ instanceof CCSprite)) {
      ((CCSprite)this.normalImage_).getTexture().setAntiAliasTexParameters();
    }
    if ((this.selectedImage_ instanceof CCSprite)) {
      ((CCSprite)this.selectedImage_).getTexture().setAntiAliasTexParameters();
    }
    if ((this.disabledImage_ instanceof CCSprite)) {
      ((CCSprite)this.disabledImage_).getTexture().setAntiAliasTexParameters();
    }
  }
  
  /**
   * Slides the item off screen from its current position over 0.5 s after delay, ending at anchor
   * + offset on that axis, with offsets of a scaled 320 or 480. Example at scale 1 with anchor.x
   * 100: SLIDE_RIGHT ends at 420. outroDone then hides it.
   */
  public void slideOutroTo(SlideDirection direction, float delay)
  {
    checkAnchor();
    if ((this.state == ItemState.STATE_OUT) || (this.state == ItemState.STATE_OUTRO))
    {
      outroDone(0.0F);
    }
    else
    {
      int offset = 0;
      switch (direction)
      {
      case SLIDE_RIGHT: 
        offset += Utils.getScaledVal(320);
        break;
      case SLIDE_LEFT: 
        offset -= Utils.getScaledVal(320);
        break;
      case SLIDE_UP: 
        offset += Utils.getScaledVal(480);
        break;
      case SLIDE_DOWN: 
        offset -= Utils.getScaledVal(480);
      }
      this.state = ItemState.STATE_OUTRO;
      
      setIsEnabled(false);
      unschedule("introDone");
      unschedule("outroDone");
      if ((direction == SlideDirection.SLIDE_RIGHT) || (direction == SlideDirection.SLIDE_LEFT)) {
        slide(this, getPosition(), this.anchor.x, offset, 0.5F, delay);
      } else {
        slideY(this, getPosition(), this.anchor.y, offset, 0.5F, delay);
      }
      schedule("outroDone", delay + 0.5F);
    }
  }
  
  /**
   * Only a real change does anything. Level buttons show the small cleared overlay when cleared;
   * when uncleared they hide it and reload the full-colour images. Other types only store the
   * flag.
   */
  public void setIsCleared(boolean isCleared)
  {
    if (this.cleared != isCleared)
    {
      this.cleared = isCleared;
      switch (this.buttonType)
      {
      case HIGHLAND_LEVEL_BUTTON: 
      case TROPICALA_LEVEL_BUTTON: 
      case BRIGHTBOUGH_LEVEL_BUTTON: 
      case LEVEL_BOSS_BUTTON: 
        if (isCleared)
        {
          this.clearedOverlay.setVisible(true);
        }
        else
        {
          this.clearedOverlay.setVisible(false);
          switch (this.buttonType)
          {
          case HIGHLAND_LEVEL_BUTTON: 
            // These full-colour images replace any greyed images setIsAccessible may have set.
            this.normalImage_ = CCSprite.sprite(Utils.getFileName("Image/Sprites/Buttons/Level Select/btn_acr_ls", "png"));
            this.selectedImage_ = CCSprite.sprite(Utils.getFileName("Image/Sprites/Buttons/Level Select/btn_acr_ls_big", "png"));
            this.disabledImage_ = CCSprite.sprite(Utils.getFileName("Image/Sprites/Buttons/Level Select/btn_acr_ls", "png"));
            break;
          case TROPICALA_LEVEL_BUTTON: 
            this.normalImage_ = CCSprite.sprite(Utils.getFileName("Image/Sprites/Buttons/Level Select/btn_trp_ls", "png"));
            this.selectedImage_ = CCSprite.sprite(Utils.getFileName("Image/Sprites/Buttons/Level Select/btn_trp_ls_big", "png"));
            this.disabledImage_ = CCSprite.sprite(Utils.getFileName("Image/Sprites/Buttons/Level Select/btn_trp_ls", "png"));
            break;
          case BRIGHTBOUGH_LEVEL_BUTTON: 
            this.normalImage_ = CCSprite.sprite(Utils.getFileName("Image/Sprites/Buttons/Level Select/btn_bri_ls", "png"));
            this.selectedImage_ = CCSprite.sprite(Utils.getFileName("Image/Sprites/Buttons/Level Select/btn_bri_ls_big", "png"));
            this.disabledImage_ = CCSprite.sprite(Utils.getFileName("Image/Sprites/Buttons/Level Select/btn_bri_ls", "png"));
            break;
          case LEVEL_BOSS_BUTTON: 
            this.normalImage_ = CCSprite.sprite(Utils.getFileName("Image/Sprites/Buttons/Level Select/btn_bs", "png"));
            this.selectedImage_ = CCSprite.sprite(Utils.getFileName("Image/Sprites/Buttons/Level Select/btn_bs_big", "png"));
            this.disabledImage_ = CCSprite.sprite(Utils.getFileName("Image/Sprites/Buttons/Level Select/btn_bs", "png"));
          }
        }
        break;
      }
    }
  }
  
  /**
   * Only a real change does anything. The field is set before any setIsEnabled call because the
   * override refuses to enable while accessible is false.
   */
  public void setIsAccessible(boolean isAccessible)
  {
    if (this.accessible != isAccessible)
    {
      this.accessible = isAccessible;
      switch (this.buttonType)
      {
      case HIGHLAND_LEVEL_BUTTON: 
      case TROPICALA_LEVEL_BUTTON: 
      case BRIGHTBOUGH_LEVEL_BUTTON: 
      case LEVEL_BOSS_BUTTON: 
        // Locking a level button disables it, hides its label, swaps normal and disabled images
        // for the _g variants while keeping the full-colour _big pressed image, and shows the lock
        // overlay.
        if (!this.accessible) {
          setIsEnabled(false);
          if (this.label != null) {
            this.label.setVisible(false);
          }
          switch (this.buttonType)
          {
          case HIGHLAND_LEVEL_BUTTON: 
            this.normalImage_ = CCSprite.sprite(Utils.getFileName("Image/Sprites/Buttons/Level Select/btn_acr_ls_g", "png"));
            this.selectedImage_ = CCSprite.sprite(Utils.getFileName("Image/Sprites/Buttons/Level Select/btn_acr_ls_big", "png"));
            this.disabledImage_ = CCSprite.sprite(Utils.getFileName("Image/Sprites/Buttons/Level Select/btn_acr_ls_g", "png"));
            break;
          case TROPICALA_LEVEL_BUTTON: 
            this.normalImage_ = CCSprite.sprite(Utils.getFileName("Image/Sprites/Buttons/Level Select/btn_trp_ls_g", "png"));
            this.selectedImage_ = CCSprite.sprite(Utils.getFileName("Image/Sprites/Buttons/Level Select/btn_trp_ls_big", "png"));
            this.disabledImage_ = CCSprite.sprite(Utils.getFileName("Image/Sprites/Buttons/Level Select/btn_trp_ls_g", "png"));
            break;
          case BRIGHTBOUGH_LEVEL_BUTTON: 
            this.normalImage_ = CCSprite.sprite(Utils.getFileName("Image/Sprites/Buttons/Level Select/btn_bri_ls_g", "png"));
            this.selectedImage_ = CCSprite.sprite(Utils.getFileName("Image/Sprites/Buttons/Level Select/btn_bri_ls_big", "png"));
            this.disabledImage_ = CCSprite.sprite(Utils.getFileName("Image/Sprites/Buttons/Level Select/btn_bri_ls_g", "png"));
            break;
          case LEVEL_BOSS_BUTTON: 
            this.normalImage_ = CCSprite.sprite(Utils.getFileName("Image/Sprites/Buttons/Level Select/btn_bs_g", "png"));
            this.selectedImage_ = CCSprite.sprite(Utils.getFileName("Image/Sprites/Buttons/Level Select/btn_bs_big", "png"));
            this.disabledImage_ = CCSprite.sprite(Utils.getFileName("Image/Sprites/Buttons/Level Select/btn_bs_g", "png"));
          }
          this.lockOverlay.setVisible(true);
        }
        else
        {
          if (this.label != null) {
            this.label.setVisible(true);
          }
          // Only an item already in STATE_IN is enabled here; one mid-intro is enabled later by
          // introDone, and one that is out stays disabled.
          if (this.state == ItemState.STATE_IN) {
            setIsEnabled(true);
          }
          this.lockOverlay.setVisible(false);
          switch (this.buttonType)
          {
          case HIGHLAND_LEVEL_BUTTON: 
            this.normalImage_ = CCSprite.sprite(Utils.getFileName("Image/Sprites/Buttons/Level Select/btn_acr_ls", "png"));
            this.selectedImage_ = CCSprite.sprite(Utils.getFileName("Image/Sprites/Buttons/Level Select/btn_acr_ls_big", "png"));
            this.disabledImage_ = CCSprite.sprite(Utils.getFileName("Image/Sprites/Buttons/Level Select/btn_acr_ls", "png"));
            break;
          case TROPICALA_LEVEL_BUTTON: 
            this.normalImage_ = CCSprite.sprite(Utils.getFileName("Image/Sprites/Buttons/Level Select/btn_trp_ls", "png"));
            this.selectedImage_ = CCSprite.sprite(Utils.getFileName("Image/Sprites/Buttons/Level Select/btn_trp_ls_big", "png"));
            this.disabledImage_ = CCSprite.sprite(Utils.getFileName("Image/Sprites/Buttons/Level Select/btn_trp_ls", "png"));
            break;
          case BRIGHTBOUGH_LEVEL_BUTTON: 
            this.normalImage_ = CCSprite.sprite(Utils.getFileName("Image/Sprites/Buttons/Level Select/btn_bri_ls", "png"));
            this.selectedImage_ = CCSprite.sprite(Utils.getFileName("Image/Sprites/Buttons/Level Select/btn_bri_ls_big", "png"));
            this.disabledImage_ = CCSprite.sprite(Utils.getFileName("Image/Sprites/Buttons/Level Select/btn_bri_ls", "png"));
            break;
          case LEVEL_BOSS_BUTTON: 
            this.normalImage_ = CCSprite.sprite(Utils.getFileName("Image/Sprites/Buttons/Level Select/btn_bs", "png"));
            this.selectedImage_ = CCSprite.sprite(Utils.getFileName("Image/Sprites/Buttons/Level Select/btn_bs_big", "png"));
            this.disabledImage_ = CCSprite.sprite(Utils.getFileName("Image/Sprites/Buttons/Level Select/btn_bs", "png"));
          }
        }
        break;
      // Other types only change their enabled state.
      default: 
        if (!this.accessible) {
          setIsEnabled(false);
        } else if (this.state == ItemState.STATE_IN) {
          setIsEnabled(true);
        }
        break;
      }
    }
  }
  
  /**
   * Intro without animation: the item is placed at its anchor, visible but at opacity 0, and
   * introDone makes it opaque and enabled after delay, or at once when delay is 0 or negative.
   * Example: delay 1 makes the item pop in after 1 s.
   */
  public void noIntroWithDelay(float delay)
  {
    checkAnchor();
    if ((this.state == ItemState.STATE_IN) || (this.state == ItemState.STATE_INTRO))
    {
      introDone(0.0F);
    }
    else
    {
      this.state = ItemState.STATE_INTRO;
      
      setVisible(true);
      if (this.label != null) {
        this.label.setOpacity(0);
      }
      setOpacity(0);
      setIsEnabled(false);
      stopAllActions();
      setPosition(this.anchor);
      unschedule("introDone");
      unschedule("outroDone");
      if (delay > 0.0F) {
        schedule("introDone", delay);
      } else {
        introDone(0.0F);
      }
    }
  }
  
  String buttonText;
  /**
   * Set on each onEnter; selected plays the tap sound only while it is true.
   */
  boolean playTapSound;
  boolean playClickSound;
  /**
   * Fixed at construction; drives image choice, label layout and press behaviour.
   */
  ButtonType buttonType;
  /**
   * When true, presses also scale the whole item to 1.15 of the device scale.
   */
  boolean useButtonMotion;
  /**
   * False locks the item: touch callbacks return early and setIsEnabled(true) is refused.
   */
  boolean accessible;
  /**
   * Toggle state of the setting types, flipped by activate through setIsChecked.
   */
  boolean checked;
  /**
   * Whether a level button shows its cleared overlay; selected and unselected read it to swap
   * overlay sizes.
   */
  boolean cleared;
  /**
   * Current animation phase, checked by every intro and outro method.
   */
  ItemState state;
  CCSprite lockOverlay;
  CCSprite clearedOverlay;
  CCSprite clearedOverlay_big;
  ShadowText label;
  /**
   * Rest position used by intros and outros; (-1024, -1024) until captured.
   */
  CGPoint anchor;
}
