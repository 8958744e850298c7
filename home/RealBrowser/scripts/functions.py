# Script commands of real-browser (RBM) playback.
#
# RealBrowserExecutor runs every recorded script as
#     from functions import RBMDriver
#     driver = RBMDriver()
#     driver.<header setters>
#     driver.<each script line>
#     driver.shutdown()
# Each command below hands its arguments, unchanged, to the RealBrowserDriver method that plays
# it. Element commands come as <action>_by_<locator>(value, display_name[, candidates]) with
# locator id, name, linktext, css or xpath, and as <action>_test_play(id, name, css, xpath,
# link, ...) for test playback, which tries the candidates in turn.

from com.calvodex.eum.realbrowser.play import RealBrowserDriver

LOCATORS = ("id", "name", "linktext", "css", "xpath")


class RBMDriver:

    def __init__(self):
        self.driver = RealBrowserDriver.getInstance()

    # ------------------------------------------------------------------ header
    def set_locId(self, loc_id):
        self.driver.setLocId(loc_id)

    def set_collectionTime(self, collection_time):
        self.driver.setCollectionTime(collection_time)

    def enable_geo_location(self, status):
        self.driver.setGeoLocation(status)

    def set_script_file_name(self, file_name):
        self.driver.setScriptFileName(file_name)

    def set_scriptid(self, script_id):
        self.driver.setScriptID(script_id)

    def set_monitorid(self, monitor_id):
        self.driver.setMonitorID(monitor_id)

    def set_screenshot_dc(self, status):
        self.driver.setScreenShotDc(status)

    def set_store_html(self, status):
        self.driver.setHTMLContentRequiredStatus(status)

    def set_store_screenshot(self, status):
        self.driver.setTroubleScreenshotRequiredStatus(status)

    def captureJSError(self, status):
        self.driver.captureJSErrors(status)

    def isTestPlay(self, status):
        self.driver.isTestPlayBack(status)

    def set_Current_Status(self, status):
        self.driver.setCurrentStatus(status)

    def set_block_domains(self, domains):
        self.driver.setBlockDomains(domains)

    def set_resolution(self, x, y):
        self.driver.setResolution(x, y)

    def set_browser_version(self, version):
        self.driver.setBrowserVersion(version)

    def set_accept_untrusted_certificate(self, status):
        self.driver.setAcceptUntrustedCertificates(status)

    def set_browser(self, browser):
        self.driver.setBrowser(browser)

    def set_think_time(self, seconds):
        self.driver.setThinkTime(seconds)

    def set_page_load_timeout(self, seconds):
        self.driver.setPageLoadTimeout(seconds)

    def set_auth_credentials(self, domain, user_name, encrypted_password):
        self.driver.setAuthDetails(domain, user_name, encrypted_password)

    def update_intelligent_play_candidates(self, status):
        self.driver.updateIntelligentPlayCandidates(status)

    # ------------------------------------------------------------------ steps and pages
    def begin_step(self, step_id, step_name="", captured_url="", skip_step="false"):
        self.driver.beginStep(step_id, step_name, captured_url, skip_step)

    def load_page(self, url):
        self.driver.loadPage(url)

    def wait_for_page_to_load(self):
        self.driver.waitForPageLoad("")

    def verify_page_load_status(self):
        self.driver.verifyPageLoadStatus()

    def shutdown(self):
        self.driver.shutDown()

    # ------------------------------------------------------------------ frames and windows
    def select_frame(self, frame):
        self.driver.selectFrame(frame)

    def select_frame_test_play(self, frame_id, name, src):
        self.driver.selectFrameInTestPlay(frame_id, name, src)

    def select_window_by_name(self, name):
        self.driver.selectWindowByName(name)

    def select_window_by_title(self, title):
        self.driver.selectWindowByTitle(title)

    def select_window_test_play(self, name, title, index):
        self.driver.selectWindowInTestPlay(name, title, index)

    def close_window(self):
        self.driver.closeWindow()

    def close_window_test_play(self, name, title, index):
        self.driver.closeWindowInTestPlay(name, title, index)

    # ------------------------------------------------------------------ assertions and dialogs
    def assert_text_present(self, text, continue_on_failure="false"):
        self.driver.assertTextPresent(text, continue_on_failure)

    def assert_text_not_present(self, text, continue_on_failure="false"):
        self.driver.assertTextNotPresent(text, continue_on_failure)

    def set_accept_next_alert(self, status):
        self.driver.acceptNextAlert(status)

    def assert_confirmation(self, text):
        self.driver.assertConfirmation(text)

    def assert_alert(self, text):
        self.driver.assertAlert(text)

    def answer_on_next_prompt(self, text):
        self.driver.setTextForNextPrompt(text)

    def assert_prompt(self, text):
        self.driver.assertPrompt(text)

    # ------------------------------------------------------------------ test playback
    def click_element_test_play(self, id, name, css, xpath, link, display_name=""):
        self.driver.clickElementInTestPlay(id, name, css, xpath, link, display_name)

    def double_click_test_play(self, id, name, css, xpath, link, display_name=""):
        self.driver.doubleClickInTestPlay(id, name, css, xpath, link, display_name)

    def mouse_over_test_play(self, id, name, css, xpath, link, seq_no, display_name=""):
        self.driver.mouseOverInTestPlay(id, name, css, xpath, link, int(seq_no), display_name)

    def context_menu_test_play(self, id, name, css, xpath, link, display_name=""):
        self.driver.contextMenuInTestPlay(id, name, css, xpath, link, display_name)

    def check_test_play(self, id, name, css, xpath, link, display_name=""):
        self.driver.checkInTestPlay(id, name, css, xpath, link, display_name)

    def uncheck_test_play(self, id, name, css, xpath, link, display_name=""):
        self.driver.uncheckInTestPlay(id, name, css, xpath, link, display_name)

    def focus_test_play(self, id, name, css, xpath, link, display_name=""):
        self.driver.focusInTestPlay(id, name, css, xpath, link, display_name)

    def set_text_test_play(self, id, name, css, xpath, link, text, display_name=""):
        self.driver.setTextInTestPlay(id, name, css, xpath, link, text, display_name)

    def set_password_test_play(self, id, name, css, xpath, link, password, display_name=""):
        self.driver.setPasswordInTestPlay(id, name, css, xpath, link, password, display_name)

    def type_keys_test_play(self, id, name, css, xpath, link, keys, display_name=""):
        self.driver.typeKeysInTestPlay(id, name, css, xpath, link, keys, display_name)

    def select_text_test_play(self, id, name, css, xpath, link, text, display_name=""):
        self.driver.selectItemInTestPlay(id, name, css, xpath, link, "text", text, display_name)

    def select_value_test_play(self, id, name, css, xpath, link, value, display_name=""):
        self.driver.selectItemInTestPlay(id, name, css, xpath, link, "value", value, display_name)

    def select_index_test_play(self, id, name, css, xpath, link, index, display_name=""):
        self.driver.selectItemInTestPlay(id, name, css, xpath, link, "index", index, display_name)


# ---------------------------------------------------------------------- <action>_by_<locator>
def _element_command(method, locator):
    def command(self, value, display_name="", candidates=""):
        getattr(self.driver, method)(locator, value, display_name, candidates)
    return command


def _text_command(method, locator):
    def command(self, value, text, display_name="", candidates=""):
        getattr(self.driver, method)(locator, value, text, display_name, candidates)
    return command


def _select_command(kind, locator):
    def command(self, value, selection, display_name="", candidates=""):
        self.driver.selectItem(locator, value, kind, selection, display_name, candidates)
    return command


def _frame_command(locator):
    # select_frame<locator>("<locator>=<value>")
    def command(self, frame):
        if frame.startswith(locator + "="):
            frame = frame[len(locator) + 1:]
        if locator == "id":
            self.driver.selectFrameById(frame)
        elif locator == "name":
            self.driver.selectFrameByName(frame)
        else:
            self.driver.selectFrame(frame, locator)
    return command


for _locator in LOCATORS:
    for _name, _method in (("click_element", "clickElement"), ("double_click", "doubleClickElement"),
                           ("mouse_over", "mouseOver"), ("context_menu", "showContextMenu"),
                           ("check", "checkElement"), ("uncheck", "uncheckElement"), ("focus", "focus")):
        setattr(RBMDriver, _name + "_by_" + _locator, _element_command(_method, _locator))
    for _name, _method in (("set_text", "setText"), ("set_password", "setPassword"), ("type_keys", "typeKeys")):
        setattr(RBMDriver, _name + "_by_" + _locator, _text_command(_method, _locator))
    for _kind in ("text", "value", "index"):
        setattr(RBMDriver, "select_" + _kind + "_by_" + _locator, _select_command(_kind, _locator))
    setattr(RBMDriver, "select_frame" + _locator, _frame_command(_locator))
