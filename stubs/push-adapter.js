// Stand-in for the push delivery service (FCM), which cannot be reached here: it prints each push,
// its text and its target installations, and reports every one of them sent.
class PrintPushAdapter {
  getValidPushTypes() {
    return ['android', 'ios'];
  }

  send(body, installations) {
    const tokens = installations.map((i) => `${i.deviceType}:${i.deviceToken}`).join(', ');
    console.log(`PUSH "${body.data.alert}" -> ${tokens}`);
    return Promise.resolve(installations.map((i) => ({
      device: { deviceType: i.deviceType, deviceToken: i.deviceToken },
      transmitted: true,
    })));
  }
}

module.exports = PrintPushAdapter;
