package com.example.androidemptyproject.config

/**
 * 集中管理应用常量配置
 */
object AppConfig {

    /** 应用包名 */
    const val PACKAGE_NAME = "com.eldercare.plantcare"

    /** 用户协议地址 */
    const val USER_AGREEMENT_URL = "https://agreement.example/agreement/YOUR_APP_ID/user"

    /** 隐私政策地址 */
    const val PRIVACY_POLICY_URL = "https://agreement.example/agreement/YOUR_APP_ID/privacy"

    /** 联系邮箱 */
    const val CONTACT_EMAIL = "contact@mail.example"

    /** 启动页倒计时时长（秒） */
    const val SPLASH_COUNTDOWN_SECONDS = 3

    /** 关于我们 */
    const val ABOUT_US_URL = "https://app.example/about"

    /** 商务合作 */
    const val BUSINESS_COOPERATION_URL = "https://app.example/business"
}
